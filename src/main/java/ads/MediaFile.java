/*
 * Describes one video rendition by URL, delivery method, MIME type, frame size and bitrate.
 * isSupported decides whether the device can play it as a progressive MP4, 3GP, WebM or Matroska
 * file. compareTo sorts the richest rendition first.
 */
package ads;

import android.net.Uri;
import android.os.Build;

import java.util.Arrays;

public final class MediaFile implements Comparable
{
	/**
	 * Matched against the trimmed mimeType in isSupported.
	 */
	private String[] supportedMimeTypes = {
			"video/x-mp4",
			"video/x-vnd.on2.vp8",
			"video/avc",
			"video/mp4v-es",
			"video/3gpp"
	};

	private String url;
	private String delivery;
	private String mimeType;
	private int width;
	private int height;
	private int bitrate;

	@Override
	public final int compareTo(Object other) {
		MediaFile compare = (MediaFile) other;
		if (compare != null) {
			// Orders by bitrate, then by pixel area, both descending. Example: bitrates 800 and
			// 500 give -1 for the 800 file, so it sorts first. With equal bitrates, 1280x720 sorts
			// before 640x360. Files with equal bitrate and area compare as 0 even when their URLs
			// differ.
			return compare.bitrate > this.bitrate ? 1
					: compare.bitrate < this.bitrate ? -1
					: compare.height * compare.width > this.height * this.width ? 1
					: compare.height * compare.width < this.height * this.width ? -1 : 0;
		} else {
			// A null argument gets the NullPointerException that the Comparable contract expects.
			throw new NullPointerException();
		}
	}

	public MediaFile(String url, String delivery, String mimeType, int width, int height, int bitrate) {
		this.url = url;
		this.delivery = delivery;
		this.mimeType = mimeType;
		this.width = width;
		this.height = height;
		this.bitrate = bitrate;
	}

	public final String getUrl() {
		return this.url;
	}

	public final boolean isSupported() {
		// Every size and bitrate must be at least 10, and delivery must be exactly "progressive".
		if (this.bitrate >= 10 &&
				this.width >= 10 &&
				this.height >= 10 &&
				"progressive".equals(this.delivery) &&
				Uri.parse(this.url) != null &&
				Arrays.asList(supportedMimeTypes).contains(this.mimeType.trim())) {
			// The extension keeps its dot and includes anything after it in the URL. For example,
			// "a.mp4" gives ".mp4", while "a.mp4?x=1" gives ".mp4?x=1", which matches no accepted
			// extension.
			String extension = this.url.substring(this.url.lastIndexOf("."));
			// VP8 is only playable as WebM or Matroska, each from its own API level on
			if ("video/x-vnd.on2.vp8".equals(this.mimeType)) {
				// Worked case: a VP8 ".webm" file passes only on API 10 or later, and ".mkv" only
				// on API 14 or later. Any other extension fails the last clause.
				return (!".webm".equals(extension) ||
								Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) &&
						(!".mkv".equals(extension) ||
								Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) &&
						(".webm".equals(extension) || ".mkv".equals(extension));
			}
			// The remaining MIME types are accepted only as .mp4 or .3gp files.
			return ".mp4".equals(extension) || ".3gp".equals(extension);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + bitrate;
		result = prime * result + height;
		result = prime * result + width;
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MediaFile other = (MediaFile) obj;
		if (bitrate != other.bitrate)
			return false;
		if (delivery == null) {
			if (other.delivery != null)
				return false;
		} else if (!delivery.equals(other.delivery))
			return false;
		if (height != other.height)
			return false;
		if (mimeType == null) {
			if (other.mimeType != null)
				return false;
		} else if (!mimeType.equals(other.mimeType))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		if (!Arrays.equals(supportedMimeTypes, other.supportedMimeTypes))
			return false;
		if (width != other.width)
			return false;
		return true;
	}
}
