/*
 * Runs one of many small UI or background actions, chosen by an integer kind, on a host object and
 * an argument that it casts to whatever types that kind expects. A caller builds the object with a
 * host (an activity, listener or receiver), an argument and a kind, then hands it to a thread or
 * the UI queue, and run() dispatches through a single switch. Most branches update views or
 * forward to activity methods. Three of them call private helpers that build a post, a card post
 * or a topic-chat draft as JSON, store it, and pass it to a Callback. Several branches clear a
 * flag on the activity in a finally block, so the flag is reset even when the work throws.
 */
package app.tasks;

import app.model.Callback;
import app.model.Message2;
import app.model.Message3;
import app.model.InstallationPackage;
import app.model.LocationInfo;
import app.model.TopicChat;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.api.ApiClient;

import club.bradelix.dianjian.activity.AboutActivity;
import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.activity.ChatActivity;
import club.bradelix.dianjian.activity.ChatImageCarouselActivity;
import club.bradelix.dianjian.activity.CheckTelActivity;
import club.bradelix.dianjian.activity.EditUserInfoActivity;
import club.bradelix.dianjian.activity.PhotoWallActivity;
import club.bradelix.dianjian.activity.PostActivity;
import club.bradelix.dianjian.activity.PostCardActivity;
import club.bradelix.dianjian.activity.PostTopicChatActivity;
import club.bradelix.dianjian.activity.PostVoiceActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.ItemView;
import club.bradelix.dianjian.customview.StickyNavLayout;
import club.bradelix.dianjian.customview.VoiceRecorder;
import club.bradelix.dianjian.customview.ZoomImageView;

import app.net.AppUtils;
import app.net.ImageUtils;
import app.net.PermissionHelper;

import app.callbacks.ActivityAction;
import app.callbacks.BaseActivityCallback;
import app.callbacks.TaskRunnable2;
import app.callbacks.EvenOddRunner;
import app.callbacks.JsonResultConsumer;
import app.callbacks.OwnerRunnable;
import app.callbacks.PostTopicChatAction;
import app.callbacks.PostTopicChatActions;

import app.provider.ImagePickerActivity;

import app.util.IdGenerator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.post.PostGridAdapter;

import app.ui.ActionSheetDialog;
import app.ui.InputPanelManager;
import app.ui.ProgressDialog;

import crash.report.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import club.bradelix.dianjian.R;

public final class ActionRunnable implements Runnable {
   /**
    * Selects the switch branch in run(). Values 0 to 28 have their own cases, and any other value
    * falls through to the PostVoiceActivity default.
    */
   public final int kind;
   /**
    * Object the action works on. Its runtime type must match what the chosen kind casts it to, or
    * run() throws ClassCastException.
    */
   public final Object host;
   /**
    * Extra value for the action, such as a view, a message, a file or a completion Runnable. Its
    * expected type also depends on kind.
    */
   public final Object argument;

   /**
    * Only stores the three values. Nothing is checked until run() casts them.
    */
   public ActionRunnable(Object host, Object argument, int kind) {
      this.kind = kind;
      this.host = host;
      this.argument = argument;
   }

   @Override
   public final void run() {
      switch(kind) {
         case 0:
            // Kind 0 passes the loaded Typeface to the font callback held as host.
            androidx.core.content.res.ResourcesCompat.FontCallback listener = (androidx.core.content.res.ResourcesCompat.FontCallback) this.host;
            listener.onFontRetrieved((Typeface) this.argument);
            break;
         case 1:
            // Kind 1 shows the activity's clipText as the hint of the ItemView passed as argument.
            AboutActivity aboutActivity = (AboutActivity) this.host;
            ((ItemView) this.argument).setHint(aboutActivity.clipText);
            break;
         case 2:
            JSONObject versionInfo = (JSONObject) this.host;
            ItemView versionItem = (ItemView) this.argument;
            int aboutFlags = AboutActivity.DEFAULT_FLAGS;
            // The server reply's "version" string is compared lexically with the fixed "1.0.0".
            // For example, "1.0.1" sorts after it and produces the new-version hint, while "1.0.0"
            // or an empty string gives the up-to-date text.
            String latestVersion = versionInfo.optString("version");
            if ("1.0.0".compareTo(latestVersion) < 0) {
               versionItem.setHint("新版本:" + latestVersion);
            } else {
               versionItem.setHint("当前已是最新版本");
            }
            break;
         case 3:
            BaseActivity baseActivity = (BaseActivity) this.host;
            InstallationPackage update = (InstallationPackage) this.argument;
            InstallationPackage pendingUpdate = BaseActivity.pendingUpdate;
            // Status 0 means the package still has to be downloaded. Any other status goes
            // straight to installUpdate.
            if (update.status == 0) {
               // Download the package once; a running download is not restarted
               if (!baseActivity.isLoading) {
                  baseActivity.isLoading = true;
                  ProgressDialog progressDialog = baseActivity.downloadController;
                  // The progress bar is reset only when the download dialog exists and is showing,
                  // so a hidden dialog keeps its value.
                  if (progressDialog != null && progressDialog.dialog.visible) {
                     progressDialog.setProgress(0.0F);
                  }

                  // A single request header, a Referer, is sent with the download.
                  HashMap headers = new HashMap(1);
                  headers.put("Referer", "https://media.example");
                  // The APK lands in the app-specific external Downloads folder, under a name
                  // derived from the update's version, so each version gets its own file.
                  File apkFile = new File(
                     baseActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                     BaseActivity.apkFileName(update.version)
                  );
                  // The download receives the URL, headers and target file, and four callbacks.
                  // The IndexedRunnable gets the activity, the update and the target file, and the
                  // ActivityAction is built with index 14.
                  ApiClient.downloadFile(
                     update.url,
                     headers,
                     apkFile,
                     new BaseActivityCallback(baseActivity),
                     new app.callbacks.IndexedRunnable(baseActivity, update, apkFile, 2),
                     new BaseActivityCallback(baseActivity),
                     new ActivityAction(baseActivity, 14)
                  );
               }
            } else {
               baseActivity.installUpdate(update);
            }
            break;
         case 4:
            ChatActivity chatActivity = (ChatActivity) this.host;
            InputPanelManager chatPanels = (InputPanelManager) this.argument;
            VoiceRecorder chatRecorder = chatActivity.inputLayer.getVoiceRecorder();
            // Looks up the id registered for the voice recorder panel, to tell whether that panel
            // was the last one shown.
            int chatRecorderId = (Integer) chatPanels.panelToId.get(chatRecorder);
            // If the recorder panel is not current, the microphone permission is requested first
            // (request code 3). If it is already current, the manager switches back to panel 0
            // instead.
            if (chatPanels.lastPanel != chatRecorderId) {
               PermissionHelper.requestPermissions2(chatActivity, 3, "android.permission.RECORD_AUDIO");
            } else {
               chatPanels.switchPanel(0);
            }
            break;
         case 5:
            ChatActivity infoActivity = (ChatActivity) this.host;
            JSONObject chatInfo = (JSONObject) this.argument;
            int chatType = ChatActivity.defaultType;
            // Kind 5 hands the chat info JSON to the activity to display.
            infoActivity.showChatInfo(chatInfo);
            break;
         case 6:
            ChatActivity messageActivity = (ChatActivity) this.host;
            Message3 sentMessage = (Message3) this.argument;
            // The new message is appended, then the list scrolls to the last index, which is the
            // item count minus 1. For example, with 10 items it scrolls to position 9.
            messageActivity.messageAdapter.addMessage(sentMessage);
            messageActivity.messageList.scrollToPosition(messageActivity.messageAdapter.getItemCount() - 1);
            break;
         case 7:
            ChatActivity.MessageReceiver receiver = (ChatActivity.MessageReceiver) this.host;
            Message3 receivedMessage = (Message3) this.argument;
            // Kind 7 does the same as kind 6, but reaches the activity through the message
            // receiver that owns it.
            receiver.activity.messageAdapter.addMessage(receivedMessage);
            ChatActivity receiverActivity = receiver.activity;
            receiverActivity.messageList.scrollToPosition(receiverActivity.messageAdapter.getItemCount() - 1);
            break;
         case 8:
            ChatImageCarouselActivity.ActionClickListener carouselListener = (ChatImageCarouselActivity.ActionClickListener) this.host;
            Message2 carouselImage = (Message2) this.argument;
            // Saves the image whose location is in the message text, then hides the loading
            // indicator that the click started.
            ChatImageCarouselActivity.saveImage(carouselListener.activity, carouselImage.text);
            carouselListener.activity.hideLoading();
            break;
         case 9:
            CheckTelActivity telActivity = (CheckTelActivity) this.host;
            Intent targetIntent = (Intent) this.argument;
            int telFlag = CheckTelActivity.DEFAULT_FLAG;
            // Kind 9 launches the Intent prepared by the caller.
            telActivity.startActivity(targetIntent);
            break;
         case 10:
            EditUserInfoActivity editActivity = (EditUserInfoActivity) this.host;
            Float recordedSeconds = (Float) this.argument;
            int editFlag = EditUserInfoActivity.DEFAULT_FLAG;
            // Stops the recording state first, then shows the duration. The float seconds are
            // turned into milliseconds, so 12.5 becomes 12500 before formatting.
            editActivity.toggleRecording(false);
            editActivity.voiceDurationText.setText(AppUtils.formatDuration((long)(recordedSeconds.floatValue() * 1000.0F)));
            // The voice row is shown only if it is not yet VISIBLE (0). The avatar is refreshed
            // just before it first appears.
            if (editActivity.voiceLayout.getVisibility() != 0) {
               editActivity.refreshAvatar();
               editActivity.voiceLayout.setVisibility(0);
            }
            break;
         case 11:
            EditUserInfoActivity.ImagesReceiver imagesReceiver = (EditUserInfoActivity.ImagesReceiver) this.host;
            File avatarFile = (File) this.argument;
            // selectionLocked blocks a second avatar upload while one is in progress. It is
            // cleared in the finally block below whatever the outcome.
            if (!imagesReceiver.activity.selectionLocked) {
               imagesReceiver.activity.selectionLocked = true;
               imagesReceiver.activity.showLoading();

               try {
                  // Asks for one upload slot. A null result means no token was issued, and the
                  // user is told to retry.
                  Pair[] uploadTokens = ApiClient.fetchUploadTokens(1, 1, null);
                  if (uploadTokens == null) {
                     imagesReceiver.activity.showMessage("提交失败，请重试");
                  } else {
                     Pair token = uploadTokens[0];
                     String objectKey = (String) token.first;
                     String uploadToken = (String) token.second;
                     // The file id is the part of the object key before the first underscore. For
                     // example, a key "abc_123" gives "abc".
                     String fileId = objectKey.split("_")[0];
                     // Reads the whole picked file into memory before uploading it.
                     byte[] avatarBytes = AppUtils.readUriBytes(imagesReceiver.activity, Uri.fromFile(avatarFile));
                     boolean uploaded = false;

                     // The local file is removed whether or not the upload succeeded
                     try {
                        uploaded = ApiClient.uploadFile(DYApplication.authToken.uid, objectKey, uploadToken, fileId, avatarBytes, null);
                        if (!uploaded) {
                           imagesReceiver.activity.showMessage("提交失败，请重试");
                        }
                     } catch (Exception e) {
                        // Any upload failure is rethrown as a RuntimeException after the local
                        // file has been deleted in the finally block.
                        throw new RuntimeException(e);
                     } finally {
                        avatarFile.delete();
                     }

                     // The profile is changed only after a successful upload. The server gets the
                     // bare file id, while local state, saved fields and the broadcast use the
                     // full object key.
                     if (uploaded && ApiClient.updateUserField("avatar", fileId)) {
                        imagesReceiver.activity.userInfo.setAvatar(objectKey);
                        EditUserInfoActivity.saveUserInfoField(objectKey, "avatar");
                        EditUserInfoActivity.broadcastFieldUpdate("avatar");
                        // Index 0 of photoPaths is taken as the avatar slot.
                        imagesReceiver.activity.photoPaths.set(0, objectKey);
                        // The view refresh and the follow-up OwnerRunnable are posted to the UI
                        // thread, because this code may run off it.
                        imagesReceiver.activity.runOnUiThread(imagesReceiver.activity::refreshAvatar);
                        imagesReceiver.activity.runOnUiThread(new OwnerRunnable(8, imagesReceiver));
                     }
                  }
               } catch (Exception e) {
                  throw new RuntimeException(e);
               } finally {
                  imagesReceiver.activity.selectionLocked = false;
                  // Runs on every path, including the null-token and exception paths, so the lock
                  // and layout are always restored.
                  imagesReceiver.activity.runOnLayout();
               }
            }
            break;
         case 12:
            EditUserInfoActivity.ClickHandler birthdayHandler = (EditUserInfoActivity.ClickHandler) this.host;
            Date birthday = (Date) this.argument;
            // The birthday field shows the age in whole years computed from the chosen date, not
            // the date itself.
            birthdayHandler.activity.birthdayText.setText(String.valueOf(AppUtils.getAgeYears(birthday)));
            break;
         case 13:
            PhotoWallActivity layoutActivity = (PhotoWallActivity) this.host;
            ViewGroup.LayoutParams gridParams = (ViewGroup.LayoutParams) this.argument;
            // Thirty density-independent pixels converted to pixels. At density 3.0 this is 90 px.
            float offset = layoutActivity.density * 30.0F;
            // The header height is the screen width minus that margin. With a 1080 px screen and
            // density 3 this gives 990.
            layoutActivity.stickyNavLayout.setHeaderHeight((int)(layoutActivity.screenWidth - offset));
            // The grid takes the sticky layout's height minus the same margin. The value is also
            // stored in pendingIndex.
            int gridHeight = (int)(layoutActivity.stickyNavLayout.getHeight() - offset);
            layoutActivity.pendingIndex = gridHeight;
            gridParams.height = gridHeight;
            layoutActivity.photoGrid.setLayoutParams(gridParams);
            StickyNavLayout navLayout = layoutActivity.stickyNavLayout;
            // Scrolling by the full header height collapses the header so the grid starts at the
            // top.
            navLayout.scrollTo(0, navLayout.getHeaderHeight());
            break;
         case 14:
            PhotoWallActivity zoomActivity = (PhotoWallActivity) this.host;
            Matrix imageMatrix = (Matrix) this.argument;
            ZoomImageView zoomView = zoomActivity.zoomImageView;
            // The matrix is stored on the view and also applied, so later reads of the view's
            // matrix match what is drawn.
            zoomView.matrix = imageMatrix;
            zoomView.setImageMatrix(imageMatrix);
            zoomView.invalidate();
            break;
         case 15:
            PhotoWallActivity gridActivity = (PhotoWallActivity) this.host;
            List newUris = (List) this.argument;
            PostGridAdapter photoAdapter = gridActivity.photoAdapter;
            // Copies the incoming list before adding, then reports only the new range. For
            // example, 3 existing items plus 2 new ones gives notifyItemRangeInserted(3, 2).
            ArrayList addedUris = new ArrayList(newUris);
            int insertPosition = photoAdapter.uris.size();
            photoAdapter.uris.addAll(addedUris);
            photoAdapter.notifyItemRangeInserted(insertPosition, addedUris.size());
            break;
         case 16:
            PhotoWallActivity wallActivity = (PhotoWallActivity) this.host;
            Runnable onCropped = (Runnable) this.argument;
            int wallFlag = PhotoWallActivity.INITIAL_VALUE;

            try {
               wallActivity.showLoading();
               // With no image info there is nothing to crop. The return still passes through the
               // finally block, which clears busy and runs runOnLayout.
               if (wallActivity.imageInfoMap.isEmpty()) {
                  return;
               }

               // Saves the matrix of the image currently in the zoom view, so its latest pan and
               // zoom are used for its crop.
               PhotoWallActivity.BigImageInfo imageInfo = (PhotoWallActivity.BigImageInfo) wallActivity.imageInfoMap.get(wallActivity.currentImageInfo.uri);
               if (imageInfo != null) {
                  imageInfo.matrix = new Matrix(wallActivity.zoomImageView.getBitmapMatrix());
               }

               List selectedUris = wallActivity.photoAdapter.selectedUris;
               imageInfo = (PhotoWallActivity.BigImageInfo) wallActivity.imageInfoMap.get(selectedUris.get(0));
               // The scale mode of the first image fixes the crop ratio for all images
               float ratio = imageInfo.whRatio;
               int value = imageInfo.scaleMode;
               // Scale mode 11 forces a square, 34 forces 3:4 (0.75) and 169 forces 16:9. Any
               // other mode keeps the image's own width-to-height ratio.
               if (value != 11) {
                  if (value != 34) {
                     if (value == 169) {
                        ratio = 1.7777778F;
                     }
                  } else {
                     ratio = 0.75F;
                  }
               } else {
                  ratio = 1.0F;
               }

               // The crop rect is centred in a square of screen width. For a ratio of 1 or more,
               // the height shrinks. For example, 1080 px at 16:9 gives (1080 - 607) / 2 = 236 and
               // a rect from (0,236) to (1080,844).
               if (Float.compare(ratio, 1.0F) >= 0) {
                  value = (wallActivity.screenWidth - (int)(1.0F / ratio * wallActivity.screenWidth)) / 2;
                  wallActivity.cropRect = new Rect(0, value, wallActivity.screenWidth, wallActivity.screenWidth - value);
               } else {
                  // For a ratio below 1, the width shrinks instead. For example, 1080 px at 0.75
                  // gives (1080 - 810) / 2 = 135 and a rect from (135,0) to (945,1080).
                  value = (wallActivity.screenWidth - (int)((float)wallActivity.screenWidth * ratio)) / 2;
                  wallActivity.cropRect = new Rect(value, 0, wallActivity.screenWidth - value, wallActivity.screenWidth);
               }

               // Filled by the crop tasks. Each task gets this list together with its bitmap,
               // image info and uri.
               ArrayList croppedImages = new ArrayList(selectedUris.size());
               Iterator uriIterator = selectedUris.iterator();
               ArrayList cropTasks = new ArrayList(croppedImages.size());

               while (uriIterator.hasNext()) {
                  Uri uri = (Uri)uriIterator.next();
                  PhotoWallActivity.BigImageInfo uriInfo = (PhotoWallActivity.BigImageInfo) wallActivity.imageInfoMap.get(uri);
                  // Each picked image is decoded at about screen width. An image that cannot be
                  // decoded is dropped from both the selection and the info map.
                  Bitmap bitmap = ImageUtils.decodeSampledBitmap(wallActivity.getResources(), uri, wallActivity.screenWidth);
                  if (bitmap == null) {
                     uriIterator.remove();
                     wallActivity.imageInfoMap.remove(uri);
                  } else {
                     cropTasks.add(new TaskRunnable2(wallActivity, bitmap, uriInfo, uri, croppedImages));
                  }
               }

               // Crop on up to two worker threads and wait for both
               Thread firstWorker = new Thread(new EvenOddRunner(0, cropTasks));
               firstWorker.start();
               Thread secondWorker = null;
               // A second worker starts only when there are at least two tasks. Each worker gets
               // the whole task list and an index, 0 or 1.
               if (cropTasks.size() > 1) {
                  secondWorker = new Thread(new EvenOddRunner(1, cropTasks));
                  secondWorker.start();
               }

               // join() blocks this thread until the cropping finishes, so croppedImages is
               // complete before it is sorted.
               firstWorker.join();
               if (secondWorker != null) {
                  secondWorker.join();
               }
               // The workers finish in any order; the crops take the order the pictures were picked.
               croppedImages.sort(Comparator.comparingInt(
                     crop -> selectedUris.indexOf(((PhotoWallActivity.CropImageInfo) crop).originPath)));

               // The files of the previous crop run are deleted before the new list replaces it,
               // so repeated crops do not pile up files.
               ArrayList oldCrops = wallActivity.cropImages;
               if (oldCrops != null && oldCrops.size() > 0) {
                  Iterator oldIterator = oldCrops.iterator();

                  while (true) {
                     if (!oldIterator.hasNext()) {
                        break;
                     }

                     PhotoWallActivity.CropImageInfo oldCrop = (PhotoWallActivity.CropImageInfo)oldIterator.next();
                     if (oldCrop != null) {
                        File oldFile = new File(oldCrop.croppedPath);
                        if (oldFile.exists()) {
                           oldFile.delete();
                        }
                     }
                  }
               }

               wallActivity.cropImages = croppedImages;
               // The optional completion Runnable runs only after the new crops are in place.
               if (onCropped != null) {
                  onCropped.run();
               }
            } catch (Exception e) {
               throw new RuntimeException(e);
            } finally {
               wallActivity.runOnLayout();
               // busy is cleared last, after layout, on every exit path.
               wallActivity.busy = false;
            }
            break;
         case 17:
            PhotoWallActivity.ClickHandler selectHandler = (PhotoWallActivity.ClickHandler) this.host;
            List chosenUris = (List) this.argument;
            // Even an empty selection is broadcast, as an empty list, so the waiting screen still
            // gets an answer. The picker activities are closed afterwards.
            if (chosenUris.isEmpty()) {
               LocalBroadcastManager emptyBroadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
               // The action name ends with the activity's broadcastId, so only the receiver
               // registered for that id gets the result.
               Intent emptyIntent = new Intent(new StringBuilder("club.bradelix.dianjian.broadcast_local_select_images_").append(selectHandler.activity.broadcastId).toString());
               emptyIntent.putExtra("croppedImages", new ArrayList(0));
               emptyBroadcaster.sendBroadcast(emptyIntent);
               DYApplication.finishActivitiesOf(ImagePickerActivity.class);
            } else {
               ArrayList flatImages = new ArrayList(selectHandler.activity.cropImages.size());

               for (PhotoWallActivity.CropImageInfo cropImage : selectHandler.activity.cropImages) {
                  // Each crop is flattened into the form sent in the Intent extras.
                  flatImages.add(cropImage.flat());
               }

               // The first chosen image's scale mode and ratio are sent with the images, matching
               // the crop ratio chosen by kind 16.
               PhotoWallActivity.BigImageInfo firstImage = (PhotoWallActivity.BigImageInfo) selectHandler.activity.imageInfoMap.get(chosenUris.get(0));
               LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
               Intent resultIntent = new Intent(new StringBuilder("club.bradelix.dianjian.broadcast_local_select_images_").append(selectHandler.activity.broadcastId).toString());
               resultIntent.putExtra("croppedImages", flatImages);
               resultIntent.putExtra("scaleMode", firstImage.scaleMode);
               resultIntent.putExtra("scaleWhr", firstImage.whRatio);
               broadcaster.sendBroadcast(resultIntent);
               DYApplication.finishActivitiesOf(ImagePickerActivity.class);
            }
            break;
         case 18:
            PostActivity postActivity = (PostActivity) this.host;
            Runnable postDone = (Runnable) this.argument;
            int postFlag = PostActivity.DEFAULT_FLAG;
            // Kinds 18, 20, 21, 23, 24, 28 and the default each wrap their done Runnable in a
            // JsonResultConsumer with its own index, then start the activity's submit or upload.
            postActivity.submitPost(new JsonResultConsumer(0, postDone));
            break;
         case 19:
            this.submitPost();
            break;
         case 20:
            PostActivity.ToolbarClickListener toolbarListener = (PostActivity.ToolbarClickListener) this.host;
            Runnable toolbarDone = (Runnable) this.argument;
            PostActivity toolbarActivity = toolbarListener.activity;
            JsonResultConsumer toolbarConsumer = new JsonResultConsumer(2, toolbarDone);
            int toolbarFlag = PostActivity.DEFAULT_FLAG;
            toolbarActivity.submitPost(toolbarConsumer);
            break;
         case 21:
            PostCardActivity cardPostActivity = (PostCardActivity) this.host;
            Runnable cardDone = (Runnable) this.argument;
            int cardPostFlag = PostCardActivity.ZERO_VALUE;
            cardPostActivity.submitAsync(new JsonResultConsumer(4, cardDone));
            break;
         case 22:
            this.submitPostCard();
            break;
         case 23:
            PostCardActivity.ClickHandler cardHandler = (PostCardActivity.ClickHandler) this.host;
            Runnable cardClickDone = (Runnable) this.argument;
            PostCardActivity cardClickActivity = cardHandler.activity;
            JsonResultConsumer cardConsumer = new JsonResultConsumer(5, cardClickDone);
            int cardClickFlag = PostCardActivity.ZERO_VALUE;
            cardClickActivity.submitAsync(cardConsumer);
            break;
         case 24:
            PostTopicChatActivity topicPostActivity = (PostTopicChatActivity) this.host;
            Runnable topicDone = (Runnable) this.argument;
            int topicPostFlag = PostTopicChatActivity.DEFAULT_FLAG;
            topicPostActivity.submit(new JsonResultConsumer(6, topicDone));
            break;
         case 25:
            PostTopicChatActivity cardActivity = (PostTopicChatActivity) this.host;
            RelativeLayout cardRoot = (RelativeLayout) this.argument;
            int cardFlag = PostTopicChatActivity.DEFAULT_FLAG;
            // The height available to the card is the root's height minus 30 dp.
            int maxHeight = (int)(cardRoot.getHeight() - cardActivity.density * 30.0F);
            // The card starts at 83% of the screen width, and its height is that width divided by
            // 0.618. For example, 1080 px gives a width of 896 and a height of 1449.
            int width = (int)((double)cardActivity.screenWidth * 0.83);
            // Golden-ratio card, shrunk to fit the available height
            cardActivity.cardHeight = (int)((float)width / 0.618F);
            cardActivity.cardWidth = width;
            // If that height does not fit, the height is capped and the width rescaled. A cap of
            // 1200 gives a width of 741.
            if (cardActivity.cardHeight > maxHeight) {
               cardActivity.cardHeight = maxHeight;
               cardActivity.cardWidth = (int)(maxHeight * 0.618F);
            }

            ViewGroup.LayoutParams params = cardActivity.cardView.getLayoutParams();
            params.width = cardActivity.cardWidth;
            params.height = cardActivity.cardHeight;
            cardActivity.cardView.setLayoutParams(params);
            RelativeLayout coverContainer = cardActivity.coverContainer = (RelativeLayout)cardActivity.findViewById(R.id.ac_post_tc_card_content_rl);
            params = coverContainer.getLayoutParams();
            // In full mode the cover fills the whole card. Otherwise it takes a third of the
            // card's height, for example 1449 / 3 = 483.
            if (cardActivity.fullWidth) {
               params.height = cardActivity.cardHeight;
            } else {
               params.height = cardActivity.cardHeight / 3;
            }

            cardActivity.coverContainer.setLayoutParams(params);
            // The text box's minimum height is the cover height minus 80 dp.
            cardActivity.contentEdit.setMinHeight(params.height - (int)(cardActivity.density * 80.0F));
            cardActivity.contentEdit.post(new PostTopicChatAction(cardActivity, 9));
            File coverFile = cardActivity.imageFile;
            // Without a chosen cover image, the user's avatar is used as the cover.
            if (coverFile == null) {
               cardActivity.loadCover(DYApplication.userInfo.getAvatar());
            } else {
               cardActivity.loadCover(coverFile);
            }
            break;
         case 26:
            PostTopicChatActivity topicActivity = (PostTopicChatActivity) this.host;
            InputPanelManager topicPanels = (InputPanelManager) this.argument;
            int topicFlag = PostTopicChatActivity.DEFAULT_FLAG;
            VoiceRecorder topicRecorder = topicActivity.toolBar.getVoiceRecorder();
            int topicRecorderId = (Integer) topicPanels.panelToId.get(topicRecorder);
            // When switching to the recorder and a recording already exists, the user picks
            // between re-recording and deleting it. Only with no recording is the microphone
            // permission requested.
            if (topicPanels.lastPanel != topicRecorderId) {
               if (topicActivity.audioFile != null) {
                  ActionSheetDialog voiceSheet = new ActionSheetDialog(topicActivity);
                  voiceSheet.buildDialog();
                  // The sheet cannot be dismissed with the back key, but it can be dismissed by
                  // touching outside it.
                  voiceSheet.dialog.setCancelable(false);
                  voiceSheet.dialog.setCanceledOnTouchOutside(true);
                  voiceSheet.addItem("重新录音", new PostTopicChatActions(topicActivity, 3));
                  voiceSheet.addItem("删除录音", new PostTopicChatActions(topicActivity, 4));
                  voiceSheet.show();
               } else {
                  PermissionHelper.requestPermissions2(topicActivity, 3, "android.permission.RECORD_AUDIO");
               }
            } else {
               topicPanels.switchPanel(0);
            }
            break;
         case 27:
            this.saveTopicDraft();
            break;
         case 28:
            PostTopicChatActivity.ViewClickListener topicClickListener = (PostTopicChatActivity.ViewClickListener) this.host;
            Runnable topicClickDone = (Runnable) this.argument;
            topicClickListener.activity.submit(new JsonResultConsumer(8, topicClickDone));
            break;
         default:
            PostVoiceActivity voiceActivity = (PostVoiceActivity) this.host;
            Runnable voiceDone = (Runnable) this.argument;
            int voiceFlag = PostVoiceActivity.defaultIndex;
            voiceActivity.uploadVoice(new JsonResultConsumer(10, voiceDone));
      }
   }

   /**
    * Builds a post draft as JSON, stores it as draft type 1 and passes it to the optional
    * Callback. isSubmitting is cleared afterwards, even on failure.
    */
   private void submitPost() {
      PostActivity activity = (PostActivity) this.host;
      Callback callback = (Callback) this.argument;
      int flag = PostActivity.DEFAULT_FLAG;

      try {
         JSONObject post = new JSONObject();

         try {
            // Blank text is left out, so a missing "txt" key means the post has no text.
            post.put("pvt", activity.privateMode);
            if (!AppUtils.isBlank(activity.content)) {
               post.put("txt", activity.content);
            }

            // The draft id is created once and then reused, so saving again overwrites the same
            // draft.
            if (activity.draftId == null) {
               activity.draftId = IdGenerator.nextId();
            }

            if (activity.selectedImages.size() > 0) {
               JSONArray images = new JSONArray();

               // Copy each cropped image into private storage under a fresh id
               for (PhotoWallActivity.FlattenedCroppedImage image : activity.selectedImages) {
                  // Each image is copied into the app's private files folder under a new id, and
                  // the copies' absolute paths are listed in the JSON.
                  File copy = new File(activity.getFilesDir(), String.valueOf(IdGenerator.nextId()));
                  if (!copy.exists()) {
                     try {
                        copy.createNewFile();
                     } catch (IOException e) {
                        throw new RuntimeException(e);
                     }
                  }

                  AppUtils.copyFile(new File(image.croppedPath), copy);
                  images.put(copy.getAbsolutePath());
               }

               post.put("images", images);
            }

            JSONObject draftData = activity.draftData;
            if (draftData != null) {
               // Removes the draft the screen was opened from, so it is replaced rather than
               // duplicated.
               UrlUtils.deleteDraft(draftData);
            }

            LocationInfo location = activity.selectedLocation;
            // Location and place are saved only as a pair. If either is missing, both are left
            // out.
            if (location != null && activity.selectedPoi != null) {
               post.put("location", location.turnJsonObject());
               post.put("poi", activity.selectedPoi.turnJsonObject());
            }

            if (activity.topicList.size() > 0) {
               post.put("topics", new JSONArray(activity.topicList));
            }

            HashMap atMap = activity.toolBar.getSoftKeyboardController().mentionHelper.atMap;
            if (atMap.size() > 0) {
               post.put("atMap", new JSONObject(atMap));
            }

            // The draft is stored before "id" and "type" are added, so those two keys reach only
            // the callback's copy.
            UrlUtils.putDraft(1, activity.draftId, post);
            post.put("id", activity.draftId);
            post.put("type", 1);
            if (callback != null) {
               callback.accept(post);
            }
         } catch (JSONException e) {
            throw new RuntimeException(e);
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      } finally {
         // Runs whether or not building or saving failed.
         activity.isSubmitting = false;
      }
   }

   /**
    * Does the same as submitPost for card posts: it stores draft type 2 and also records text
    * colour, gravity and full-image mode.
    */
   private void submitPostCard() {
      PostCardActivity activity = (PostCardActivity) this.host;
      Callback callback = (Callback) this.argument;
      int flag = PostCardActivity.ZERO_VALUE;

      try {
         JSONObject card = new JSONObject();

         try {
            card.put("pvt", activity.privateFlag);
            if (!AppUtils.isBlank(activity.contentText)) {
               card.put("txt", activity.contentText);
            }

            card.put("color", activity.textColor);
            card.put("gravity", activity.gravity);
            card.put("full", activity.fullImageMode);
            // In this activity, -1 marks a card that has no draft id yet.
            if (activity.draftId == -1L) {
               activity.draftId = IdGenerator.nextId();
            }

            if (activity.imageFile != null) {
               String fileName = String.valueOf(IdGenerator.nextId());
               File copy = new File(activity.getFilesDir(), fileName);
               // The image is copied only when the target file did not already exist. The JSON
               // records the target path in either case.
               if (!copy.exists()) {
                  try {
                     copy.createNewFile();
                  } catch (IOException e) {
                     throw new RuntimeException(e);
                  }

                  AppUtils.copyFile(activity.imageFile, copy);
               }

               card.put("image", copy.getAbsolutePath());
            }

            JSONObject draftJson = activity.draftJson;
            if (draftJson != null) {
               UrlUtils.deleteDraft(draftJson);
            }

            LocationInfo location = activity.location;
            if (location != null && activity.poi != null) {
               card.put("location", location.turnJsonObject());
               card.put("poi", activity.poi.turnJsonObject());
            }

            if (activity.topicList.size() > 0) {
               card.put("topics", new JSONArray(activity.topicList));
            }

            // The single mention pair is written with its second element as key and its first
            // element as value.
            if (activity.atTarget != null) {
               JSONObject atMap = new JSONObject();
               Pair atTarget = activity.atTarget;
               atMap.put((String)atTarget.second, atTarget.first);
               card.put("atMap", atMap);
            }

            UrlUtils.putDraft(2, activity.draftId, card);
            card.put("id", activity.draftId);
            card.put("type", 2);
            if (callback != null) {
               callback.accept(card);
            }
         } catch (JSONException e) {
            throw new RuntimeException(e);
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      } finally {
         // Cleared on every exit, including when an exception is thrown.
         activity.submitting = false;
      }
   }

   /**
    * Saves the topic-chat screen as a row in the zy_topic_chat_draft table and passes the JSON to
    * the optional Callback. Cover and voice are stored by file name only, and the files themselves
    * are copied into the app's files folder.
    */
   private void saveTopicDraft() {
      PostTopicChatActivity activity = (PostTopicChatActivity) this.host;
      Callback callback = (Callback) this.argument;
      int flag = PostTopicChatActivity.DEFAULT_FLAG;
      JSONObject draftJson = new JSONObject();

      try {
         // Unlike the other builders, this one always stores the text, even when it is empty.
         draftJson.put("txt", activity.contentEdit.getText().toString());
         draftJson.put("color", activity.textColor);
         draftJson.put("gravity", activity.gravity);
         draftJson.put("full", activity.fullWidth);
         draftJson.put("vpBgColor", activity.bgColor);
         File coverFile = activity.imageFile;
         if (coverFile != null) {
            // The file name is everything after the last slash. For example, ".../abc.jpg" gives
            // "abc.jpg".
            String coverName = activity.imageFile.getAbsolutePath().substring(activity.imageFile.getAbsolutePath().lastIndexOf("/") + 1);
            File coverCopy = new File(activity.getFilesDir(), coverName);
            // If a file with that name already exists in the files folder, the copy is skipped,
            // and the existing file is reused.
            if (!coverCopy.exists()) {
               try {
                  coverCopy.createNewFile();
               } catch (IOException e) {
                  throw new RuntimeException(e);
               }

               AppUtils.copyFile(activity.imageFile, coverCopy);
            }

            draftJson.put("cover", coverName);
         }

         File voiceFile = activity.audioFile;
         if (voiceFile != null) {
            String voiceName = activity.audioFile.getAbsolutePath().substring(activity.audioFile.getAbsolutePath().lastIndexOf("/") + 1);
            File voiceCopy = new File(activity.getFilesDir(), voiceName);
            if (!voiceCopy.exists()) {
               try {
                  voiceCopy.createNewFile();
               } catch (IOException e) {
                  throw new RuntimeException(e);
               }

               AppUtils.copyFile(activity.audioFile, voiceCopy);
            }

            draftJson.put("voice", voiceName);
         }

         LocationInfo location = activity.location;
         if (location != null && activity.poi != null) {
            draftJson.put("location", location.turnJsonObject());
            draftJson.put("poi", activity.poi.turnJsonObject());
         }
      } catch (JSONException e) {
         throw new RuntimeException(e);
      }

      // A value of -1 means this is a new draft and needs an id. An existing draft is looked up so
      // that its outdated files can be removed.
      long topicId = activity.draftId;
      if (topicId == -1L) {
         activity.draftId = IdGenerator.nextId();
      } else {
         // Remove files of the previous draft that the new cover or voice replaces
         TopicChat draft = UrlUtils.queryDraft(topicId);
         if (draft != null) {
            if (activity.imageFile != null && !AppUtils.isEmpty(draft.cover)) {
               File oldCover = new File(activity.getFilesDir(), draft.cover);
               // The old cover is kept when it has the same name as the current one, because that
               // file is still in use.
               if (oldCover.exists() && !oldCover.getName().equals(activity.imageFile.getName())) {
                  oldCover.delete();
               }
            }

            if (activity.audioFile != null && !AppUtils.isEmpty(draft.getVoiceName())) {
               File oldVoice = new File(activity.getFilesDir(), draft.getVoiceName());
               // The same rule applies to the voice file: only a file with a different name is
               // deleted.
               if (oldVoice.exists() && !oldVoice.getName().equals(activity.audioFile.getName())) {
                  oldVoice.delete();
               }
            }
         }
      }

      topicId = activity.draftId;
      ContentValues values = new ContentValues();
      values.put("id", topicId);
      values.put("content", draftJson.toString());
      values.put("time", new Date().getTime());
      values.put("status", 1);
      // replace() overwrites any row with the same id, so saving again updates the draft in place.
      // The status is 1 and the time is the current time in milliseconds.
      DYApplication.database.replace("zy_topic_chat_draft", null, values);
      if (callback != null) {
         callback.accept(draftJson);
      }

      // Reached only when nothing above threw.
      activity.uploadRunning = false;
   }
}
