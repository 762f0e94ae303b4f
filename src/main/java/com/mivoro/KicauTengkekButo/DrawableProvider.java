package com.mivoro.KicauTengkekButo;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds what DrawableLoader works from: the queue of requests for drawables of one array
 * resource, the drawables loaded so far, and the handler that delivers them.
 */
final class DrawableProvider
{
	final List<DrawableRequest> pending = new ArrayList<DrawableRequest>();
	final SparseArray<Drawable> cache = new SparseArray<Drawable>();
	/**
	 * Tied to the looper of the thread that builds the provider, so it must be built on such a
	 * thread, for example the main one.
	 */
	final Handler handler = new Handler();
	/**
	 * Weak, so the provider does not keep a screen alive. get() may return null.
	 */
	final WeakReference<Context> contextRef;
	/**
	 * Null until loadDrawables runs. It may be cleared at any time after that.
	 */
	WeakReference<TypedArray> drawablesRef;
	private final int arrayId;

	DrawableProvider(Context context, int arrayId)
	{
		this.contextRef = new WeakReference<Context>(context);
		this.arrayId = arrayId;
	}

	void loadDrawables(Resources resources)
	{
		drawablesRef = new WeakReference<TypedArray>(resources.obtainTypedArray(arrayId));
	}
}
