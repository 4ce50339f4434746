package com.day.cq.dam.commons.util.impl;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Rendition;
import com.day.cq.dam.commons.util.AssetCache;
import com.ralvanix.cq.stubs.StandIn;

import java.io.InputStream;

import org.apache.commons.imaging.common.bytesource.ByteSource;
import org.apache.commons.imaging.common.bytesource.ByteSourceInputStream;

/**
 * Stand-in for the server's asset cache, which the API jar's DamUtil.getAssetCache names but
 * doesn't hold (StandardImageHandler reads images through it): it streams the renditions straight
 * from the repository, with nothing cached.
 */
public final class AssetCacheImpl {

	private AssetCacheImpl() {
	}

	public static AssetCache getCache() {
		return StandIn.of(AssetCache.class, new Cache());
	}

	public static class Cache {
		public InputStream getOriginalStream(Asset asset, boolean cached) {
			return asset.getOriginal().getStream();
		}

		public InputStream getRenditionStream(Asset asset, String name, boolean cached) {
			return asset.getRendition(name).getStream();
		}

		public InputStream getStream(Rendition rendition, boolean cached) {
			return rendition.getStream();
		}

		public ByteSource getByteSource(Rendition rendition, boolean cached) {
			return new ByteSourceInputStream(rendition.getStream(), rendition.getName());
		}

		public void release() {
		}
	}
}
