package com.galdador.aop.serviceclient;
import android.util.Log;
import android.webkit.MimeTypeMap;
import com.galdador.aop.util.belvolia.SharedFilesStoredObject;

import belvolia.cloud.media_metadata.pb.MediaMetadata;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import belvolia.protobuf.RpcLayerException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <code>CcdiClientCore</code> is a class that encapsulates all AOP RPC calls
 *
 */
class CcdiClientCore {
    private final CcdiClientRemoteBinder mClient;
    /**
     * Holds the last listener passed to createEventQueue.
     */
    private CcdiClient.OnEventCallbackListener mEventCallback = null;

    /**
     * Obtain the media file meta data of media
     * 
     * @return 0 means success, otherwise means failed
     */
    protected int getMetaData(long carrierId, String filterType, String orderBy,
                              int ctntType, ArrayList<HashMap<String, String>> ctntList) {
        // Results are appended to ctntList, which is never cleared here. The return value is 0 on
        // success, the application status from AppLayerException, or -100 on other RPC failures.
        int status;
        try {
            CcdiRpc.MCAQueryMetadataObjectsInput request =
                    CcdiRpc.MCAQueryMetadataObjectsInput.newBuilder().setCloudDeviceId(carrierId)
                            .setSearchField(filterType).setSortField(orderBy)
                            .setFilterField(getMCAContentType(ctntType)).build();

            CcdiRpc.MCAQueryMetadataObjectsOutput.Builder response =
                    CcdiRpc.MCAQueryMetadataObjectsOutput.newBuilder();

            long startTime = System.currentTimeMillis();
            status = getCcdiRpcClient().MCAQueryMetadataObjects(request, response);
            long endTime = System.currentTimeMillis();
            // The count is read from the builder before build() and is logged even when the call
            // failed.
            Log.i("CcdiClientCore", " [PROFILING] getMetaData() cost = " + (endTime - startTime) + ", size: "
                    + response.getContentObjectsCount());

            if (status == 0){
                CcdiRpc.MCAQueryMetadataObjectsOutput output = response.build();
                output.getContentObjectsCount();
                // Each branch fills the map for one content type code. A code outside 1 to 8 still
                // runs the query with the album filter, but no branch reads the result, so
                // ctntList is left unchanged while status can still be 0.
                if (ctntType == 1) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        MediaMetadata.ContentDirectoryObject cdo = item.getCdo();
                        media.put("_id", cdo.getObjectId());
                        media.put("source", String.valueOf(cdo.getSource().getNumber()));
                        if(cdo.hasMusicTrack()) {
                            media.put("media", "audio");
                            String title = cdo.getMusicTrack().getTitle();
                            media.put("_display_name", title);
                            media.put("title", title);
                            media.put("artist", cdo.getMusicTrack().getArtist());
                            media.put("_size", String.valueOf(cdo.getMusicTrack().getFileSize()));
                            String mime = cdo.getMusicTrack().getFileFormat();
                            // getMimeTypeFromExtension returns null for an extension Android does
                            // not know, so "mime_type" may hold null.
                            media.put("mime_type",MimeTypeMap.getSingleton().getMimeTypeFromExtension(mime));

                            // The plain title written above is replaced by title plus extension
                            // when both are present. For example, "Song" and "mp3" give
                            // "Song.mp3".
                            if (title != null && mime != null) {
                                String abs_name = title + "." + mime;
                                media.put("_display_name", abs_name);
                            }

                            media.put("_data", item.getUrl());
                            // Optional fields are put only when present, so callers must treat a
                            // missing key as "not set" rather than expect an empty string.
                            if(cdo.getMusicTrack().hasAlbumName())
                                media.put("album", cdo.getMusicTrack().getAlbumName());
                            if(cdo.getMusicTrack().hasTrackNumber())
                                media.put("track", String.valueOf(cdo.getMusicTrack().getTrackNumber()));
                            media.put("name", cdo.getMusicTrack().getGenre());
                            // The duration arrives in seconds and is stored in milliseconds.
                            // Multiplying by 1000L does the arithmetic in long, so a large value
                            // cannot overflow int; for example, 245 seconds gives "245000".
                            media.put("duration", String.valueOf(cdo.getMusicTrack().getDurationSec()*1000L));
                            media.put("album_id", cdo.getMusicTrack().getAlbumRef());
                            media.put("date_modified",String.valueOf(cdo.getMusicTrack().getDateTimeUpdated()));
                            media.put("abs_path", cdo.getMusicTrack().getAbsolutePath());
                        }
                        // A row is added even when the object lacks the expected sub-message,
                        // leaving a map with only "_id" and "source".
                        ctntList.add(media);
                    }
                } else if (ctntType == 2) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        MediaMetadata.ContentDirectoryObject cdo = item.getCdo();
                        // Albums are keyed by the item's collection id rather than the object id
                        // that tracks, photos and videos use.
                        media.put("_id", item.getCollectionId());
                        media.put("source", String.valueOf(cdo.getSource().getNumber()));
                        if(cdo.hasMusicAlbum()) {
                            media.put("media", "album");
                            media.put("album", cdo.getMusicAlbum().getAlbumName());
                            if(cdo.getMusicAlbum().hasAlbumArtist())
                                media.put("artist", cdo.getMusicAlbum().getAlbumArtist());
                            media.put("album_art", item.getThumbnailUrl());
                            if(cdo.getMusicAlbum().hasAlbumThumbnail())
                                media.put("album_art_id", cdo.getMusicAlbum().getAlbumThumbnail());
                            media.put("numsongs", String.valueOf(cdo.getMusicAlbum().getAlbumTrackcount()));
                            media.put("total_size", String.valueOf(cdo.getMusicAlbum().getAlbumTracksize()));
                        }
                        ctntList.add(media);
                    }
                } else if (ctntType == 3) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        MediaMetadata.ContentDirectoryObject cdo = item.getCdo();
                        media.put("_id", cdo.getObjectId());
                        media.put("source", String.valueOf(cdo.getSource().getNumber()));
                        if(cdo.hasPhotoItem()) {
                            media.put("media", "photo");
                            String title = cdo.getPhotoItem().getTitle();
                            media.put("_display_name", title);
                            media.put("title", title);
                            String mime = cdo.getPhotoItem().getFileFormat();
                            media.put("mime_type",MimeTypeMap.getSingleton().getMimeTypeFromExtension(mime));

                            if (title != null && mime != null) {
                                String abs_name = title + "." + mime;
                                media.put("_display_name", abs_name);
                            }

                            media.put("_data", item.getUrl());
                            media.put("thumbnailUrl", item.getThumbnailUrl());
                            if(cdo.getPhotoItem().hasThumbnail())
                                media.put("thumbnailId", cdo.getPhotoItem().getThumbnail());
                            if(cdo.getPhotoItem().hasDimensions())
                                media.put("dimensions", cdo.getPhotoItem().getDimensions());
                            media.put("datetaken", String.valueOf(cdo.getPhotoItem().getDateTime()));
                            media.put("bucket_display_name", cdo.getPhotoItem().getAlbumName());
                            media.put("_size", String.valueOf(cdo.getPhotoItem().getFileSize()));
                            media.put("date_modified",String.valueOf(cdo.getPhotoItem().getDateTimeUpdated()));
                            media.put("bucket_id", item.getCollectionId());
                        }
                        ctntList.add(media);
                    }
                } else if (ctntType == 4) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        MediaMetadata.ContentDirectoryObject cdo = item.getCdo();
                        media.put("_id", cdo.getObjectId());
                        media.put("source", String.valueOf(cdo.getSource().getNumber()));
                        if(cdo.hasVideoItem()) {
                            media.put("media", "video");
                            String title = cdo.getVideoItem().getTitle();
                            media.put("_display_name", title);
                            media.put("title", title);
                            media.put("_size", String.valueOf(cdo.getVideoItem().getFileSize()));
                            String mime = cdo.getVideoItem().getFileFormat();
                            media.put("mime_type",MimeTypeMap.getSingleton().getMimeTypeFromExtension(mime));

                            if (title != null && mime != null) {
                                String abs_name = title + "." + mime;
                                media.put("_display_name", abs_name);
                            }

                            media.put("_data", item.getUrl());
                            media.put("thumbnailUrl", item.getThumbnailUrl());
                            if(cdo.getVideoItem().hasThumbnail())
                                media.put("thumbnailId", cdo.getVideoItem().getThumbnail());
                            media.put("bucket_display_name", cdo.getVideoItem().getAlbumName());
                            media.put("duration", String.valueOf(cdo.getVideoItem().getDurationSec()*1000L));
                            media.put("date_modified",String.valueOf(cdo.getVideoItem().getDateTimeUpdated()));
                        }
                        ctntList.add(media);
                    }
                } else if (ctntType == 5) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        // Artist, genre and video album rows (codes 5, 6 and 8) carry no "_id" or
                        // "source" key. Only the aggregate fields below are set.
                        MediaMetadata.MusicArtistFields cdo = item.getMusicArtist();
                        media.put("artist", cdo.getArtist());
                        media.put("number_of_albums", String.valueOf(cdo.getAlbumCount()));
                        media.put("number_of_tracks", String.valueOf(cdo.getTrackCount()));
                        media.put("total_size", String.valueOf(cdo.getItemTotalSize()));
                        ctntList.add(media);
                    }
                } else if (ctntType == 6) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        MediaMetadata.MusicGenreFields cdo = item.getMusicGenre();
                        media.put("name", cdo.getGenre());
                        media.put("song_count_in_genre", String.valueOf(cdo.getTrackCount()));
                        media.put("total_size", String.valueOf(cdo.getItemTotalSize()));
                        media.put("album_count_in_genre", String.valueOf(cdo.getAlbumCount()));
                        ctntList.add(media);
                    }
                } else if (ctntType == 7) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        MediaMetadata.ImageAlbumFields cdo = item.getCdo().getPhotoAlbum();
                        media.put("bucket_display_name", cdo.getAlbumName());
                        media.put("total_size", String.valueOf(cdo.getItemTotalSize()));
                        media.put("count_in_album", String.valueOf(cdo.getItemCount()));
                        media.put("thumbnailUrl", item.getThumbnailUrl());
                        // Photo albums use the collection id for both "_id" and "bucket_id", so
                        // the same value appears under two keys.
                        media.put("_id", item.getCollectionId());
                        media.put("bucket_id", item.getCollectionId());
                        ctntList.add(media);
                    }
                } else if (ctntType == 8) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        MediaMetadata.VideoAlbumFields cdo = item.getVideoAlbum();
                        media.put("bucket_display_name", cdo.getAlbumName());
                        media.put("total_size", String.valueOf(cdo.getItemTotalSize()));
                        media.put("count_in_album", String.valueOf(cdo.getItemCount()));
                        ctntList.add(media);
                    }
                }
            }
        } catch (AppLayerException e) {
            status = e.getAppStatus();
        } catch (ProtoRpcException e) {
            Log.e("CcdiClientCore", "getMetaData", e);
            status = -100;
        }

        return status;
    }

    /**
     * This issues the same query as getMetaData but returns the protobuf objects unchanged. It
     * returns null on any failure, including a nonzero status or an exception, and otherwise
     * returns a list that may be empty.
     */
    protected List<MediaMetadata.MCAMetadataQueryObject> getRawMetaData(long carrierId, String filterType, String orderBy, int ctntType) {
        List<MediaMetadata.MCAMetadataQueryObject> content = null;

        try {
            CcdiRpc.MCAQueryMetadataObjectsInput request =
                    CcdiRpc.MCAQueryMetadataObjectsInput.newBuilder().setCloudDeviceId(carrierId)
                            .setSearchField(filterType).setSortField(orderBy)
                            .setFilterField(getMCAContentType(ctntType)).build();

            CcdiRpc.MCAQueryMetadataObjectsOutput.Builder response =
                    CcdiRpc.MCAQueryMetadataObjectsOutput.newBuilder();

            long startTime = System.currentTimeMillis();
            int status = getCcdiRpcClient().MCAQueryMetadataObjects(request, response);
            long endTime = System.currentTimeMillis();

            if (status != 0) {
                Log.e("CcdiClientCore", "getRawMetaData() error, errCode = " + status);
            } else {
                // Timing is logged only on success; failures log just the error code.
                Log.i("CcdiClientCore", " [PROFILING] getRawMetaData() cost = " + (endTime - startTime)
                        + ", content size = " + response.getContentObjectsCount());
                CcdiRpc.MCAQueryMetadataObjectsOutput output = response.build();
                content = output.getContentObjectsList();
            }

        } catch (AppLayerException e) {
            Log.e("CcdiClientCore", "getRawMetaData encountered error, appStatus = " + e.getAppStatus());
        } catch (ProtoRpcException e) {
            Log.e("CcdiClientCore", "getRawMetaData", e);
        }

        return content;
    }

    /**
     * Maps the caller's content type code to the query filter. Codes 1 to 8 select track, album,
     * photo, video, artist, genre, photo album and video album; any other value falls back to the
     * music album filter.
     */
    private MediaMetadata.DBFilterType_t getMCAContentType(int ctntType) {
        MediaMetadata.DBFilterType_t mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICALBUM;

        switch(ctntType) {
            case 1:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICTRACK;
                break;
            case 2:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICALBUM;
                break;
            case 3:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_PHOTOITEM;
                break;
            case 4:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_VIDEOITEM;
                break;
            case 5:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICARTIST;
                break;
            case 6:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICGENRE;
                break;
            case 7:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_PHOTOALBUM;
                break;
            case 8:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_VIDEOALBUM;
                break;
            default:
                break;
        }

        return mcaCtntType;
    }


    /**
     * One flag turns both shared-by-me and shared-with-me on or off together for the current user.
     */
    protected int updatePhotoSharingSettings(boolean enableSendMail) {
        CcdiRpc.UpdateSyncSettingsInput.Builder setting = CcdiRpc.UpdateSyncSettingsInput.newBuilder();
        long userId = this.getUserId();

        setting.setUserId(userId);
        setting.setEnableSharedByMe(enableSendMail);
        setting.setEnableSharedWithMe(enableSendMail);

        CcdiRpc.UpdateSyncSettingsInput settingInput = setting.build();

        return updateSyncSettings(settingInput);
    }

    protected SharedFilesStoredObject sharedFilesStoreFile(String filePath, String metadataDesc, String previewPath) {
        SharedFilesStoredObject result = null;

        // A null path returns null without making an RPC.
        if (filePath == null) {
            return result;
        }

        try {
            CcdiRpc.SharedFilesStoreFileInput.Builder request = CcdiRpc.SharedFilesStoreFileInput.newBuilder()
                    .setUserId(this.getUserId())
                    .setAbsFilePath(filePath);

            // Optional fields are left unset rather than set to null, because protobuf builders
            // reject null strings.
            if (metadataDesc != null) {
                 request.setOpaqueMetadata(metadataDesc);
            }

            if (previewPath != null) {
                request.setAbsPreviewPath(previewPath);
            }

            CcdiRpc.SharedFilesStoreFileInput input = request.build();
            CcdiRpc.SharedFilesStoreFileOutput.Builder output_builder =
                    CcdiRpc.SharedFilesStoreFileOutput.newBuilder();

            int errCode = getCcdiRpcClient().SharedFilesStoreFile(input, output_builder);

            // Returns null both on a nonzero error code and on a caught ProtoRpcException, so
            // callers cannot tell the two apart. Only ProtoRpcException and its subclasses are
            // caught.
            if (errCode != 0) {
                Log.e("CcdiClientCore", "sharedFilesStoreFile() error, errCode = " + errCode);
            } else {
                CcdiRpc.SharedFilesStoreFileOutput output = output_builder.build();
                result = new SharedFilesStoredObject(output.getCompId(), output.getStoredName());
            }

        } catch (ProtoRpcException e) {
            e.printStackTrace();
        }

        return result;
    }

    protected int sharedFilesShareFile(long compId, String storedName, String[] recipientEmails, boolean isSendMail) {
        // -10005 is returned for invalid arguments before any RPC is made. -100 marks an RPC
        // exception, and otherwise the call's own error code is returned.
        int errCode = -10005;

        if (compId < 0) {
            return errCode;
        }

        if (storedName == null) {
            return errCode;
        }

        // Sharing requires a recipient array, although an empty array is accepted and sends no
        // recipients.
        if (recipientEmails == null) {
            return errCode;
        }

        try {
            CcdiRpc.SharedFilesShareFileInput.Builder request = CcdiRpc.SharedFilesShareFileInput.newBuilder()
                    .setUserId(this.getUserId())
                    .setCompId(compId)
                    .setStoredName(storedName)
                    .setIsSendSharingMail(isSendMail)
                    .clearRecipientEmails();

            if (recipientEmails != null) {
                for (String recipientEmail : recipientEmails) {
                    request.addRecipientEmails(recipientEmail);
                }
            }

            CcdiRpc.SharedFilesShareFileInput input = request.build();
            CcdiRpc.NoParamResponse.Builder output_builder = CcdiRpc.NoParamResponse.newBuilder();

            errCode = getCcdiRpcClient().SharedFilesShareFile(input, output_builder);

            if (errCode != 0) {
                Log.e("CcdiClientCore", "sharedFilesShareFile() error, errCode = " + errCode);
            }

        } catch (ProtoRpcException e) {
            e.printStackTrace();
            errCode = -100;
        }

        return errCode;
    }

    protected int sharedFilesUnShareFile(long compId, String storedName, String[] recipientEmails) {
        int errCode = -10005;

        if (compId < 0) {
            return errCode;
        }

        if (storedName == null) {
            return errCode;
        }

        try {
            CcdiRpc.SharedFilesUnshareFileInput.Builder request = CcdiRpc.SharedFilesUnshareFileInput.newBuilder()
                    .setUserId(this.getUserId())
                    .setCompId(compId)
                    .setStoredName(storedName)
                    .clearRecipientEmails();

            // Unlike sharing, a null recipient array is allowed here and sends the request with no
            // recipients.
            if (recipientEmails != null) {
                for (String recipientEmail : recipientEmails) {
                    request.addRecipientEmails(recipientEmail);
                }
            }

            CcdiRpc.SharedFilesUnshareFileInput input = request.build();
            CcdiRpc.NoParamResponse.Builder output_builder = CcdiRpc.NoParamResponse.newBuilder();

            errCode = getCcdiRpcClient().SharedFilesUnshareFile(input, output_builder);

            if (errCode != 0) {
                Log.e("CcdiClientCore", "sharedFilesUnShareFile() error, errCode = " + errCode);
            }

        } catch (ProtoRpcException e) {
            e.printStackTrace();
            errCode = -100;
        }

        return errCode;
    }

    protected int sharedFilesDeleteShareFile(long compId, String storedName) {
        int errCode = -10005;

        // These argument checks return -10005 without calling the service.
        if (compId < 0) {
            return errCode;
        }

        if (storedName == null) {
            return errCode;
        }

        try {
            CcdiRpc.SharedFilesDeleteSharedFileInput.Builder request = CcdiRpc.SharedFilesDeleteSharedFileInput.newBuilder()
                    .setUserId(this.getUserId())
                    .setCompId(compId)
                    .setStoredName(storedName);

            CcdiRpc.SharedFilesDeleteSharedFileInput input = request.build();
            CcdiRpc.NoParamResponse.Builder output_builder = CcdiRpc.NoParamResponse.newBuilder();

            errCode = getCcdiRpcClient().SharedFilesDeleteSharedFile(input, output_builder);

            if (errCode != 0) {
                Log.e("CcdiClientCore", "sharedFilesDeleteShareFile() error, errCode = " + errCode);
            }

        } catch (ProtoRpcException e) {
            e.printStackTrace();
            errCode = -100;
        }

        return errCode;
    }

    /**
     * Shared query for both directions. The search and sort fields are sent only when non-null. It
     * returns null on a nonzero error code or an exception, and otherwise the list, which may be
     * empty.
     */
    private List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuery(CcdiRpc.SyncFeature_t syncFeature, String searchItem, String sortItem) {

        List<CcdiRpc.SharedFilesQueryObject> result = null;

        try {
            CcdiRpc.SharedFilesQueryInput.Builder request = CcdiRpc.SharedFilesQueryInput.newBuilder()
                    .setUserId(this.getUserId())
                    .setSyncFeature(syncFeature);

            if (searchItem != null) {
                request.setSearchField(searchItem);
            }

            if (sortItem != null) {
                request.setSortField(sortItem);
            }

            CcdiRpc.SharedFilesQueryInput input = request.build();
            CcdiRpc.SharedFilesQueryOutput.Builder output_builder = CcdiRpc.SharedFilesQueryOutput.newBuilder();

            int errCode = getCcdiRpcClient().SharedFilesQuery(input, output_builder);

            if (errCode != 0) {
                Log.e("CcdiClientCore", "sharedFilesDeleteShareFile() error, errCode = " + errCode);
            } else {
                CcdiRpc.SharedFilesQueryOutput output = output_builder.build();
                result = output.getQueryObjectsList();
            }

        } catch (ProtoRpcException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Lists photos the current user has shared with others.
     */
    protected List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuerySharedByMe(String searchCondition, String sortCondition) {
        return this.sharedFilesQuery(CcdiRpc.SyncFeature_t.SYNC_FEATURE_SHARED_FILES_PHOTOS_SHARED_BY_ME, searchCondition, sortCondition);
    }

    /**
     * Lists photos others have shared with the current user.
     */
    protected List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuerySharedWithMe(String searchCondition, String sortCondition) {
        return this.sharedFilesQuery(CcdiRpc.SyncFeature_t.SYNC_FEATURE_SHARED_FILES_PHOTOS_SHARED_WITH_ME, searchCondition, sortCondition);
    }

    protected int createEventQueue(CcdiClient.OnEventCallbackListener onEventCallb)
            throws RpcLayerException {
        // The listener is stored before the queue is created and stays stored even if creation
        // fails or throws.
        mEventCallback = onEventCallb;
        return mClient.createEventQueue(mEventCallback);
    }

    /**
     * The listener to remove is passed straight through; mEventCallback is not cleared here.
     */
    protected int destroyEventQueue(CcdiClient.OnEventCallbackListener onEventCallb)
            throws RpcLayerException {
        return mClient.destroyEventQueue(onEventCallb);
    }

    protected long swUpdateBeginDownload(String appGuid, String appVersion) {
        long status;
        try {
            CcdiRpc.SWUpdateBeginDownloadInput request =
                    CcdiRpc.SWUpdateBeginDownloadInput.newBuilder().setAppGuid(appGuid)
                            .setAppVersion(appVersion).build();

            CcdiRpc.SWUpdateBeginDownloadOutput.Builder response =
                    CcdiRpc.SWUpdateBeginDownloadOutput.newBuilder();

            // A non-negative status counts as success here, not just 0, and the method then
            // returns the download handle. A negative int status is widened to long and returned
            // as is, so callers tell a handle from an error by its sign.
            int status32 = getCcdiRpcClient().SWUpdateBeginDownload(request, response);
            if (status32 < 0) {
                status = status32;
            } else {
                status = response.getHandle();
            }
        } catch (AppLayerException e) {
            status = e.getAppStatus();
        } catch (ProtoRpcException e) {
            Log.e("CcdiClientCore", "swUpdateBeginDownload", e);
            // Transport-level failures map to -100, the same code the other methods here use.
            // Application-level failures return the status carried by the exception.
            status = -100L;
        }

        return status;
    }

}
