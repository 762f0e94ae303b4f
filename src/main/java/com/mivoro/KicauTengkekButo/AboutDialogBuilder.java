/*
 * Builds the about dialog. The about_dialog layout is inflated under the AboutDialog theme. Its
 * text views are filled from string resources, several decorative and notice views are hidden, and
 * the result is wrapped in an AlertDialog with an OK button. Every findViewById result is
 * null-checked, so a layout lacking any of these ids still yields a dialog. The version text comes
 * from the package manager through getAppVersionName.
 */
package com.mivoro.KicauTengkekButo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogBuilder {

	// Create the about dialog
	static AlertDialog createAboutDialog(Context context) {
		String aboutTitle = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));

		// Create the about view
		ContextThemeWrapper mContext = new ContextThemeWrapper(context, R.style.AboutDialog);
		// The null root means no parent layout params are applied; the view is attached later
		// through setView on the builder.
		View aboutView = View.inflate(mContext, R.layout.about_dialog, null);

		TextView appVersion = (TextView) aboutView.findViewById(R.id.app_version);

		if (appVersion != null) {
			// This yields an empty string when the package lookup fails, so the line still shows
			// with a blank version.
			String versionValue = getAppVersionName(context);

			// Html.fromHtml renders any markup in the formatted resource string instead of showing
			// the tags.
			appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, versionValue)));
		}

		TextView appDeveloperView = (TextView) aboutView.findViewById(R.id.app_developer);

		if (appDeveloperView != null) {
			// The name is passed wrapped in bold tags, which fromHtml turns into bold text.
			appDeveloperView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
			appDeveloperView.setVisibility(android.view.View.VISIBLE);
		}

		TextView appBuild = (TextView) aboutView.findViewById(R.id.build_version);

		if (appBuild != null) {
			appBuild.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
		}

		TextView appCopyright = (TextView) aboutView.findViewById(R.id.copyright);

		if (appCopyright != null) {
			appCopyright.setText(context.getString(R.string.about_dialog_copyright, "2016"));
		}

		View separator = aboutView.findViewById(R.id.about_separator);

		if (separator != null) {
			separator.setVisibility(android.view.View.VISIBLE);
		}

		View andromo = aboutView.findViewById(R.id.about_andromo);

		if (andromo != null) {
			andromo.setVisibility(android.view.View.GONE);
		}

		View logo = aboutView.findViewById(R.id.andromo_logo);

		if (logo != null) {
			logo.setVisibility(android.view.View.GONE);
		}

		View banner = aboutView.findViewById(R.id.andromo_banner);

		if (banner != null) {
			banner.setVisibility(android.view.View.GONE);
		}

		TextView customText = (TextView) aboutView.findViewById(R.id.custom_text);

		if (customText != null) {
			customText.setVisibility(android.view.View.GONE);
		}

		LifecycleHelper.init();

		// Hide the analytics notice
		View disclaimer = aboutView.findViewById(R.id.analytics_notice);

		if (disclaimer != null) {
			disclaimer.setVisibility(android.view.View.GONE);
		}

		// The dialog is built on the themed context so it matches the inflated view; the OK button
		// has no listener and only dismisses.
		return new AlertDialog.Builder(mContext)
				.setTitle(aboutTitle)
				.setView(aboutView)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.ic_launcher_icon)
				.create();
	}

	/**
	 * Reads versionName for this app's own package; a NameNotFoundException leaves the empty
	 * default in place.
	 */
	private static String getAppVersionName(Context context) {
		String versionName = "";

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return versionName;
	}

}
