package com.mivoro.KicauTengkekButo;

/**
 * The catalog that a TrackInfo belongs to; a TrackInfo only keeps a reference to its owner.
 */
final class TrackCatalog
{
}
