/*
 * Groups list-item types built on the image-cache item: an empty base type and a serializable file
 * entry holding a document's metadata, download state and progress. The file entry derives its
 * display name from title plus extension and maps a progress percentage to one of eleven
 * drawables. It uses compId alone for equality and hashing, so collections treat entries with the
 * same compId as one.
 */
package com.ixdeVan.common;

import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.ixdeVan.R;

import java.io.Serializable;
import java.util.Objects;

public class FragItemObj {
    public static class BaseListItem extends ImageDLItem {
        // inherited from ImageCache item
    }

    public static class DocsFileStruct extends BaseListItem implements Serializable {

        /**
         * Any nonzero value lets getProgressPercentImage pick a drawable; 0 makes it return -1.
         */
        public int status = 0;
        public int progressPercent = 0;               // progress percent
        public int category = 0;                      // 1 = doc , 2 = pdf , 3 = xls
        public boolean isDownloaded = false;          // Downloaded or not
        /**
         * Held as an int, unlike the long downloadedSize.
         */
        public int size = 0;                          // size
        public String formattedDateTime;
        public long lastChangedTime = 0;              // last_changed time
        public String compId = null;                  // comp_id field
        public String extension = null;               // extension field
        public String deviceName;
        public String dateTime;
        public String path = null;                    // path
        public String thumbnailUri = null;			  // preview_uri
        public String downloadUrl;                    // download_url
        public String downloadPath;
        public long deviceId;                        // where was this file uploaded from ?
        public int numOfRevisions;
        public String title = null;                   // name (non-extension)
        public long downloadedSize = 0;                // real file size (downloaded file)
        public long latestRevisionUpdateDeviceID;
        public int latestRevisionNum;
        /**
         * equals ignores this flag, so toggling it does not change set or map membership.
         */
        public boolean isChecked = false;
        public String fullPath;

        public DocsFileStruct () {}

        /**
         * Joins title and extension with a dot; for example, title report and extension pdf give
         * report.pdf. A null or empty extension returns title unchanged, which may itself be null.
         */
        public String getFullName() {
            String fileFullName = title;
            if (extension != null && extension.length() > 0) {
                fileFullName = title + "." +extension;
            }
            return fileFullName;
        }

        /**
         * Returns -1 when status is 0 or progressPercent is outside 0 to 100. Otherwise 0 gives
         * the background drawable and each started tenth gives the next step; for example, 35
         * falls in 31..40 and gives ic_progress_04.
         */
        public int getProgressPercentImage () {
            int resourceId = -1;

            if (status != 0) {
                if (progressPercent == 0) {
                    resourceId = R.drawable.ic_progress_bg;
                } else if (progressPercent > 0 && progressPercent <= 10) {
                    resourceId = R.drawable.ic_progress_01;
                } else if (progressPercent > 10 && progressPercent <= 20) {
                    resourceId = R.drawable.ic_progress_02;
                } else if (progressPercent > 20 && progressPercent <= 30) {
                    resourceId = R.drawable.ic_progress_03;
                } else if (progressPercent > 30 && progressPercent <= 40) {
                    resourceId = R.drawable.ic_progress_04;
                } else if (progressPercent > 40 && progressPercent <= 50) {
                    resourceId = R.drawable.ic_progress_05;
                } else if (progressPercent > 50 && progressPercent <= 60) {
                    resourceId = R.drawable.ic_progress_06;
                } else if (progressPercent > 60 && progressPercent <= 70) {
                    resourceId = R.drawable.ic_progress_07;
                } else if (progressPercent > 70 && progressPercent <= 80) {
                    resourceId = R.drawable.ic_progress_08;
                } else if (progressPercent > 80 && progressPercent <= 90) {
                    resourceId = R.drawable.ic_progress_09;
                } else if (progressPercent > 90 && progressPercent <= 100) {
                    resourceId = R.drawable.ic_progress_10;
                }
            }

            return resourceId;
        }

    	/**
    	 * Only compId is compared; every other field is ignored. Anything but a DocsFileStruct is
    	 * unequal.
    	 */
    	@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof DocsFileStruct))
				return false;
			DocsFileStruct other = (DocsFileStruct)o;

			return Objects.equals(compId, other.compId);
		}

		@Override
		public int hashCode()
		{
			// Hashes the same single field that equals compares, so equal entries share a hash; a
			// null compId hashes to 0.
			return Objects.hashCode(compId);
		}

    }
}
