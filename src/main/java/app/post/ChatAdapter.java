/*
 * Backs a chat screen's RecyclerView with one list of Message3 entries, in which time separators
 * (type 1026) sit between messages and the final slot is a load-more footer. Each entry maps to a
 * holder chosen by message type and direction. Binding reads and writes each message's download
 * state under the "status" key of its JSON extra, starts downloads of incoming images and voice
 * clips, shows send and download overlays, and builds card layouts. insertMessage, getNextSort and
 * loadHistory are synchronized on the adapter, and the frozen flag blocks live inserts while
 * letting the footer and the last bind fetch more history. Voice playback goes through one lazily
 * created AudioPlayer, with the playing position and icon tracked so that starting a clip stops
 * the previous icon's animation.
 */
package app.post;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AudioPlayer;
import app.api.ApiClient;
import app.api.MediaSaver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callbacks.ActionTask2;
import app.callbacks.ClickActionListener;
import app.callbacks.ClickHandler;
import app.callbacks.PostDispatchRunnable;
import app.callbacks.ActionTask3;
import app.callbacks.ItemLongClickListener;
import app.listener.BaseClickListener;
import app.account.AccountManager;
import app.im.sync.MessageQueue;
import app.message.ChatMessage;
import app.model.Message3;
import app.model.Pair2;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.ui.LoadStateCallback;
import app.util.IdGenerator;
import club.bradelix.dianjian.activity.ChatActivity;
import club.bradelix.dianjian.activity.ChatImageCarouselActivity;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.PullRefreshView;
import crash.report.UrlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import club.bradelix.dianjian.R;

public final class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   /**
    * Created on the first tap on a voice bubble in VoiceClickListener; playVoice dereferences it,
    * so it must be set before playVoice runs.
    */
   public AudioPlayer audioPlayer;
   /**
    * File name inside this conversation's chat directory; saveRecording copies it out and then
    * clears it, so a second call does nothing.
    */
   public String recordingPath;
   /**
    * When true, insertMessage ignores new messages. Binding the entry just above the footer queues
    * a LoadTask built with 2, and pulling up on the footer calls loadHistory(false, false).
    */
   public volatile boolean frozen = false;
   /**
    * Maps a sending image's clientSeq to a Pair2 of its ImageHolder and 1; registerHolder fills
    * and clears it while holding the map's own lock.
    */
   public final HashMap pendingHolders = new HashMap<>();
   /**
    * Set around the footer's history load so a second pull-up during that load returns at once.
    */
   public volatile boolean refreshing = false;
   /**
    * Adapter position of the clip playVoice last started, or -1; a tap at the same position while
    * the player is playing stops playback instead of restarting it.
    */
   public int playingPosition = -1;
   /**
    * Voice icon whose animation playVoice started last; playVoice stops it before another clip
    * starts.
    */
   public ImageView playingImage = null;
   /**
    * Entries ordered by sort ascending. The last slot is always treated as the footer, so real
    * entries end at size() - 2, and insertMessage trims the list back to 50 entries from the top.
    */
   public MessageList<Message3> messages = new MessageList<>(50);
   public long conversationId;
   public int conversationType;
   public PullRefreshView refreshView;
   public ChatActivity activity;
   public RecyclerView recyclerView;
   /**
    * Pixels per dp, used to turn the 140dp, 10dp and 25dp sizes below into pixels.
    */
   public float density;
   public int screenWidth;
   /**
    * Longest side, in pixels, that an image bubble may take: 140dp, for example 420px at density
    * 3.0.
    */
   public final int maxImageWidth;

   public ChatAdapter(ChatActivity activity, PullRefreshView refreshView, RecyclerView recyclerView, long conversationId, int conversationType) {
      this.conversationId = conversationId;
      this.conversationType = conversationType;
      this.refreshView = refreshView;
      this.activity = activity;
      this.recyclerView = recyclerView;
      this.density = ImageUtils.getScreenDensity(activity);
      this.screenWidth = ImageUtils.getScreenWidth(activity);
      // The pull-down listener is a LoadTask built with 1, while binding near the footer uses one
      // built with 2.
      refreshView.setSimpleOnRefreshListener(new LoadTask(this, 1));
      this.maxImageWidth = (int) (this.density * 140.0F);
   }

   // Builds the time separator item shown between messages.
   public static Message3 createTimeMessage(Date time) {
      // Type 1026 is at or above 1024, so getItemViewType passes it through unchanged and
      // onCreateViewHolder gives it a TimeHolder; only the time is set.
      Message3 message = new Message3();
      message.type = 1026;
      message.time = time;
      return message;
   }

   /**
    * Shows a voice message's download state with the holder's loading gif and retry icon: -1 shows
    * only the gif, -2 and -3 only the icon, 1 and 2 hide both, and any other value leaves
    * visibility alone. The gif animation runs only for -1 and is stopped for every other status.
    * Visibility 0 is VISIBLE and 4 is INVISIBLE, so hidden views keep their space in the bubble.
    */
   public static void updateVoiceState(VoiceHolder holder, int status) {
      if (status != 1 && status != 2) {
         if (status == -1) {
            if (holder.playingGif.getVisibility() == 4) {
               holder.playingGif.setVisibility(0);
            }

            if (holder.playIcon.getVisibility() == 0) {
               holder.playIcon.setVisibility(4);
            }
         } else if (status == -2 || status == -3) {
            if (holder.playingGif.getVisibility() == 0) {
               holder.playingGif.setVisibility(4);
            }

            if (holder.playIcon.getVisibility() == 4) {
               holder.playIcon.setVisibility(0);
            }
         }
      } else {
         if (holder.playingGif.getVisibility() == 0) {
            holder.playingGif.setVisibility(4);
         }

         if (holder.playIcon.getVisibility() == 0) {
            holder.playIcon.setVisibility(4);
         }
      }

      GifDrawable drawable = (GifDrawable) holder.playingGif.getDrawable();
      if (status == -1) {
         if (!drawable.isRunning()) {
            drawable.start();
         }
      } else if (drawable.isRunning()) {
         drawable.stop();
      }
   }

   // The last slot is the load-more footer; message types are packed with their direction.
   @Override
   public final int getItemViewType(int position) {
      // The footer occupies the final slot no matter which entry object sits there.
      if (position == this.messages.size() - 1) {
         return 1025;
      }

      Message3 message = this.messages.get(position);
      int type = message.type;
      if (type < 1024) {
         // Packs direction into bits 8 and up and the type's low byte below. For example, type
         // -127 with direction 2 gives 512 | 129 = 641, which onCreateViewHolder splits back into
         // (byte) 641 = -127 and 641 >> 8 = 2.
         return message.direction << 8 | type & 0xff;
      }

      // Types 1024 and up (1025 for the footer, 1026 for a time separator) are used as view types
      // as they are.
      return type;
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // Nothing is bound into the footer; its holder only wires the pull-up listener.
      if (position == this.messages.size() - 1) {
         return;
      }

      // Binding the newest real entry while frozen starts a LoadTask through HttpRequest.runAsync,
      // so more history is requested as the user reaches the end.
      if (this.messages.size() > 1 && position == this.messages.size() - 2 && this.frozen) {
         HttpRequest.runAsync(new LoadTask(this, 2));
      }

      Message3 message = this.messages.get(position);
      int type = message.type;
      if (type < 1024) {
         // Send-status indicator for outgoing (direction 2) messages. -89 and -88 entries use
         // holders that are not MessageHolders, so they are excluded.
         if (message.direction == 2 && type != -89 && type != -88) {
            MessageHolder messageHolder = (MessageHolder) holder;
            int status = message.status;
            boolean showLoading = message.echoDelayNotified;
            // Text and image holders look up their status views on the first bind only; the
            // initialized flag makes later binds reuse them.
            if (!messageHolder.initialized) {
               messageHolder.initialized = true;
               messageHolder.playIcon = (ImageView) messageHolder.itemView.findViewById(R.id.inc_ac_chat_send_status_fl_failed_icon_iv);
               messageHolder.playingGif = (GifImageView) messageHolder.itemView.findViewById(R.id.inc_ac_chat_send_status_fl_loading_gif);
               messageHolder.gifDrawable = (GifDrawable) messageHolder.playingGif.getDrawable();
               messageHolder.gifDrawable.stop();
               messageHolder.playIcon.setOnClickListener(new PostMenuClickListener(messageHolder));
            }

            // Status 0 or above clears both indicators. -1 shows the spinner only once
            // echoDelayNotified is set, so a send without that flag shows no spinner. -2 swaps to
            // the failed icon, whose click goes to PostMenuClickListener.
            if (status >= 0) {
               if (messageHolder.playIcon.getVisibility() == 0) {
                  messageHolder.playIcon.setVisibility(4);
               }

               if (messageHolder.playingGif.getVisibility() == 0) {
                  messageHolder.playingGif.setVisibility(4);
                  if (messageHolder.gifDrawable.isRunning()) {
                     messageHolder.gifDrawable.stop();
                  }
               }
            } else if (status == -1) {
               if (messageHolder.playIcon.getVisibility() == 0) {
                  messageHolder.playIcon.setVisibility(4);
               }

               if (showLoading && messageHolder.playingGif.getVisibility() != 0) {
                  messageHolder.playingGif.setVisibility(0);
                  if (!messageHolder.gifDrawable.isRunning()) {
                     messageHolder.gifDrawable.start();
                  }
               }
            } else if (status == -2) {
               if (messageHolder.playingGif.getVisibility() == 0) {
                  messageHolder.playingGif.setVisibility(4);
                  if (messageHolder.gifDrawable.isRunning()) {
                     messageHolder.gifDrawable.stop();
                  }
               }

               if (messageHolder.playIcon.getVisibility() != 0) {
                  messageHolder.playIcon.setVisibility(0);
               }
            }
         }

         int messageType = message.type;
         if (messageType == -127 || messageType == -93) {
            TextHolder textHolder = (TextHolder) holder;
            if (message.direction == 1) {
               TextView textView = textHolder.textView;
               String content = message.content;
               // Content is rendered through SquareFeedAdapter.buildMentionText with the view's
               // font height; both directions format it the same way.
               textView.setText(SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(textView), content, null));
            } else {
               TextView textView = textHolder.textView;
               String content = message.content;
               textView.setText(SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(textView), content, null));
            }
         } else if (messageType == -126 || messageType == -92) {
            ImageHolder imageHolder = (ImageHolder) holder;
            if (message.direction == 1) {
               imageHolder.imageContainer.setTag(Long.valueOf(message.id));
               int fileStatus = message.getStatus();
               JSONObject file = message.getFile();
               int width;
               int height;
               try {
                  // Full-size dimensions from file.info size the placeholder for the failed (-2)
                  // and expired (-3) states; a missing key throws RuntimeException and aborts the
                  // bind.
                  JSONObject info = file.getJSONObject("info");
                  width = info.getInt("width");
                  height = info.getInt("height");
               } catch (JSONException e) {
                  throw new RuntimeException(e);
               }

               // Branches on the file status kept in the message: 0 means not yet fetched, 1 or 2
               // means available locally, and -2 means failed. -1 and -3 match no branch, so
               // nothing changes here.
               if (fileStatus == 0) {
                  // Files older than three days have expired on the server.
                  Date now = new Date();
                  // 259200000 ms is 3 × 24 × 3600 × 1000; past that age the status becomes -3 and
                  // no download is attempted.
                  if (message.time.getTime() + 259200000L < now.getTime()) {
                     try {
                        message.getExtra().put("status", -3);
                     } catch (JSONException e) {
                        throw new RuntimeException(e);
                     }

                     this.updateImageState(imageHolder, -3, width, height);
                  } else {
                     String thumbnail;
                     int thumbWidth;
                     int thumbHeight;
                     try {
                        thumbnail = file.getString("thumbnail");
                        JSONObject info = file.getJSONObject("info");
                        thumbWidth = info.getInt("width");
                        thumbHeight = info.getInt("height");
                     } catch (JSONException e) {
                        throw new RuntimeException(e);
                     }

                     try {
                        // Marking -1 before starting the download keeps later binds of this
                        // message out of the status 0 branch, so a rebind does not start a second
                        // download.
                        message.getExtra().put("status", -1);
                     } catch (JSONException e) {
                        throw new RuntimeException(e);
                     }

                     this.updateImageState(imageHolder, -1, thumbWidth, thumbHeight);
                     // The thumbnail is saved under a fresh id in this conversation's chat
                     // directory; the callbacks receive that name or file, the holder and the
                     // thumbnail size.
                     String fileName = "" + IdGenerator.nextId();
                     File target = new File(DYApplication.getChatFileDir(message.fid), fileName);
                     ApiClient.downloadFileWithReferer(thumbnail, target, new ActionTask3(this, message, fileName, imageHolder),
                           new ImageDownloadCallback(this, message, target, imageHolder, thumbWidth, thumbHeight), null);
                  }
               } else if (fileStatus != 1 && fileStatus != 2) {
                  if (fileStatus == -2) {
                     this.updateImageState(imageHolder, -2, width, height);
                  }
               } else {
                  // For a local file only the overlays change; bindImage then sizes the container
                  // from the image itself, so no dimensions are passed.
                  this.updateImageState(imageHolder, fileStatus, null, null);
                  this.bindImage(message.fid, message.content, imageHolder);
               }
            } else {
               // Outgoing image still sending: the holder is registered under clientSeq in
               // pendingHolders, then the gif is shown while the file status is 0, and the label
               // is fixed at 99% otherwise.
               if (message.status == -1) {
                  this.registerHolder(message.clientSeq, imageHolder);
                  if (message.getStatus().intValue() == 0) {
                     if (imageHolder.loadingLayout.getVisibility() != 0) {
                        imageHolder.loadingLayout.setVisibility(0);
                     }

                     ((GifDrawable) imageHolder.gifView.getDrawable()).start();
                  } else {
                     imageHolder.progressText.setText("99%");
                  }
               } else if (imageHolder.loadingLayout.getVisibility() == 0) {
                  imageHolder.loadingLayout.setVisibility(4);
                  ((GifDrawable) imageHolder.gifView.getDrawable()).stop();
               }

               // Outgoing images always render from the local content path or URI.
               this.bindImage(message.fid, message.content, imageHolder);
            }
         } else if (messageType == -125) {
            VoiceHolder voiceHolder = (VoiceHolder) holder;
            voiceHolder.durationText.setTag(Long.valueOf(message.id));
            JSONObject file = message.getFile();
            double duration;
            try {
               // Duration is rounded up to whole seconds, so 2.3 is shown as 3".
               duration = Math.ceil(file.getDouble("duration"));
            } catch (JSONException e) {
               throw new RuntimeException(e);
            }

            voiceHolder.durationText.setText((int) duration + "\"");
            // Only incoming voice messages go through the download states; outgoing ones play from
            // the local file.
            if (message.direction == 1) {
               int fileStatus = message.getStatus();
               if (fileStatus == 0) {
                  // Files older than three days have expired on the server.
                  Date now = new Date();
                  if (message.time.getTime() + 259200000L < now.getTime()) {
                     try {
                        message.getExtra().put("status", -3);
                     } catch (JSONException e) {
                        throw new RuntimeException(e);
                     }

                     updateVoiceState(voiceHolder, -3);
                  } else {
                     String url;
                     try {
                        url = file.getString("url");
                     } catch (JSONException e) {
                        throw new RuntimeException(e);
                     }

                     try {
                        message.getExtra().put("status", -1);
                     } catch (JSONException e) {
                        throw new RuntimeException(e);
                     }

                     // Same flow as for images: mark -1 first, then fetch the url into a fresh
                     // file. PostDispatchRunnable also receives the adapter position.
                     updateVoiceState(voiceHolder, -1);
                     String fileName = String.valueOf(IdGenerator.nextId());
                     File target = new File(DYApplication.getChatFileDir(message.fid), fileName);
                     ApiClient.downloadFileWithReferer(url, target, new PostDispatchRunnable(this, message, fileName, voiceHolder, position, 1),
                           new ImageDownloadCallback(this, message, target, voiceHolder), null);
                  }
               } else if (fileStatus != 1 && fileStatus != 2) {
                  if (fileStatus == -2) {
                     updateVoiceState(voiceHolder, -2);
                  }
               } else {
                  // Status 1 or 2 hides both indicators and stops the gif.
                  updateVoiceState(voiceHolder, fileStatus);
               }
            }
         } else if (messageType == -89) {
            StatusHolder statusHolder = (StatusHolder) holder;
            // Missing keys fall back to an empty name and status 0. Only status 1, 2 or 3 appends
            // the bracketed name, giving description:[name].
            String name = message.getExtra().optString("name");
            int status = message.getExtra().optInt("status");
            String label = ("[" + name + "]");
            String description = Message3.describeServiceStatus(status);
            String text = status == 1 || status == 2 || status == 3
                  ? (description + ":" + label) : description;
            statusHolder.statusText.setText(text);
         } else if (messageType == -88) {
            ((NoticeHolder) holder).noticeText
                  .setText(message.getExtra().optInt("status") == 1 ? "你们之间产生了共鸣" : "共鸣已结束");
         } else if (messageType == -90) {
            // Card: each optional part (title, cover, summary, item rows) is shown only when its
            // value is non-empty and set to GONE (8) otherwise, so a recycled holder does not keep
            // an old part.
            CardHolder cardHolder = (CardHolder) holder;
            JSONObject extra = message.getExtra();
            String title = extra.optString("title");
            if (AppUtils.isEmpty(title)) {
               if (cardHolder.titleText.getVisibility() == 0) {
                  cardHolder.titleText.setVisibility(8);
               }
            } else {
               if (cardHolder.titleText.getVisibility() != 0) {
                  cardHolder.titleText.setVisibility(0);
               }

               cardHolder.titleText.setText(title);
            }

            String cover = extra.optString("cover");
            if (AppUtils.isEmpty(cover)) {
               if (cardHolder.cardView.getVisibility() == 0) {
                  cardHolder.cardView.setVisibility(8);
               }
            } else {
               if (cardHolder.cardView.getVisibility() != 0) {
                  cardHolder.cardView.setVisibility(0);
               }

               // The cover is loaded through ImageUtils.loadUgcImage into coverImage, whose height
               // CardHolder fixed when it was created.
               ImageUtils.loadUgcImage(cover, cardHolder.coverImage.getContext(), cardHolder.coverImage, null);
            }

            String summary = extra.optString("summary");
            if (AppUtils.isEmpty(summary)) {
               if (cardHolder.summaryText.getVisibility() == 0) {
                  cardHolder.summaryText.setVisibility(8);
               }
            } else {
               if (cardHolder.summaryText.getVisibility() != 0) {
                  cardHolder.summaryText.setVisibility(0);
               }

               cardHolder.summaryText.setText(summary);
            }

            long id = message.id;
            JSONArray items = extra.optJSONArray("items");
            if (items != null) {
               if (items.length() != 0) {
                  // Rows are rebuilt only when the layout's tag differs from this message's id, so
                  // rebinding the same card reuses its inflated rows.
                  if (!Objects.equals(cardHolder.itemsLayout.getTag(), Long.valueOf(id))) {
                     cardHolder.itemsLayout.setTag(Long.valueOf(id));
                     cardHolder.itemsLayout.removeAllViews();

                     for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        View itemRow = LayoutInflater.from(this.activity).inflate(2131427448, cardHolder.itemsLayout, false);
                        cardHolder.itemsLayout.addView(itemRow);
                        TextView itemTitle = (TextView) itemRow.findViewById(R.id.inc_item_chat_mail_title_tv);
                        TextView itemTip = (TextView) itemRow.findViewById(R.id.inc_item_chat_mail_tip_tv);
                        itemTitle.setText(item.optString("title"));
                        itemTip.setText(item.optString("tip"));
                        // Each row gets its own ClickActionListener carrying that row's JSON
                        // object.
                        itemRow.setOnClickListener(new ClickActionListener(cardHolder, item, 1));
                     }

                     // Both paths return here, leaving an already visible items layout as it is.
                     if (cardHolder.itemsLayout.getVisibility() != 0) {
                        cardHolder.itemsLayout.setVisibility(0);
                        return;
                     }
                  }

                  return;
               }
            }

            // Reached when items is absent or empty.
            if (cardHolder.itemsLayout.getVisibility() == 0) {
               cardHolder.itemsLayout.setVisibility(8);
            }
         }
      } else {
         ((TimeHolder) holder).timeText.setText(AppUtils.formatChatTime(new Date(), message.time));
      }
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Footer: a blank view 10dp tall and match_parent (-1) wide.
      if (viewType == 1025) {
         View footer = new View(parent.getContext());
         footer.setLayoutParams(new RecyclerView.LayoutParams(-1, (int) (this.density * 10.0F)));
         return new LoadMoreHolder(footer);
      }

      if (viewType == 1026) {
         return new TimeHolder(LayoutInflater.from(parent.getContext()).inflate(2131427487, parent, false));
      }

      MessageHolder holder = null;
      // Undoes getItemViewType's packing: the byte cast restores the signed type, and the mask
      // recovers the direction.
      byte type = (byte) viewType;
      int direction = (viewType & 0xff00) >> 8;
      if (type == -127 || type == -93) {
         if (direction == 1) {
            // Each message kind has one layout for direction 1 and another for any other
            // direction.
            holder = new TextHolder(LayoutInflater.from(parent.getContext()).inflate(2131427481, parent, false));
         } else {
            holder = new TextHolder(LayoutInflater.from(parent.getContext()).inflate(2131427485, parent, false));
         }
      } else if (type == -126 || type == -92) {
         if (direction == 1) {
            holder = new ImageHolder(LayoutInflater.from(parent.getContext()).inflate(2131427480, parent, false));
         } else {
            holder = new ImageHolder(LayoutInflater.from(parent.getContext()).inflate(2131427484, parent, false));
         }
      } else if (type == -125) {
         if (direction == 1) {
            holder = new VoiceHolder(LayoutInflater.from(parent.getContext()).inflate(2131427482, parent, false));
         } else {
            holder = new VoiceHolder(LayoutInflater.from(parent.getContext()).inflate(2131427486, parent, false));
         }
      } else {
         // Status, notice and card entries use one layout for both directions.
         if (type == -89) {
            return new StatusHolder(LayoutInflater.from(parent.getContext()).inflate(2131427479, parent, false));
         }

         if (type == -88) {
            return new NoticeHolder(LayoutInflater.from(parent.getContext()).inflate(2131427488, parent, false));
         }

         if (type == -90) {
            return new CardHolder(LayoutInflater.from(parent.getContext()).inflate(2131427483, parent, false));
         }
      }

      // Null for any type not listed above.
      return holder;
   }

   /**
    * Sort value for a new local message, based on the entry just above the footer. If that entry
    * is still pending (status below 0), the new message shares its sort; otherwise it gets sort +
    * 1. For example, a last sort of 41 with status 0 gives 42, and with status -1 gives 41. With
    * only the footer, or nothing, it returns 1.
    */
   public final synchronized long getNextSort() {
      int size = this.messages.size();
      long sort = 1L;
      if (size > 1) {
         Message3 last = this.messages.get(this.messages.size() - 2);
         sort = last.status < 0 ? last.sort : 1L + last.sort;
      }

      return sort;
   }

   public final synchronized void addMessage(Message3 message) {
      // Always notifies, so outgoing messages added this way are broadcast.
      this.insertMessage(message, true);
   }

   // Time separators are kept wherever neighbouring messages are five minutes or more apart.
   public final synchronized void insertMessage(Message3 message, boolean notify) {
      // Does nothing while frozen or when the list is empty; the footer slot must already be
      // present for messages to be added.
      if (!this.frozen && this.messages.size() != 0) {
         if (this.messages.size() != 1) {
            int index;
            // Scans back from the newest entry to the first one whose sort is not above the new
            // one, and inserts right after it, so ties land after existing entries. If nothing
            // qualifies, index ends at -1 and becomes 0; a message of type 1024 or more never
            // matches, so it always goes to index 0.
            for (index = this.messages.size() - 2; index >= 0; index--) {
               Message3 other = this.messages.get(index);
               if (message.type < 1024 && message.sort >= other.sort) {
                  index++;
                  break;
               }
            }

            if (index == -1) {
               index = 0;
            }

            this.messages.add(index, message);
            this.notifyItemInserted(index);
            // The conversation type is taken from the newest entry, which may not be the one just
            // inserted.
            this.updateConversationType(this.messages.get(this.messages.size() - 2).conType);
            int nextIndex = index + 1;
            // Fixes the separator after the new message. An existing one is kept and retimed to
            // the new message's time when the entry after it is at least five minutes later, and
            // dropped otherwise. With no separator there, one is added when the following entry is
            // five or more minutes later.
            Message3 next = this.messages.get(nextIndex);
            if (next != null) {
               if (next.type == 1026) {
                  if (message.time.getTime() + 300000L <= this.messages.get(index + 2).time.getTime()) {
                     next.time = message.time;
                     this.notifyItemChanged(nextIndex);
                  } else {
                     this.messages.remove(nextIndex);
                     this.notifyItemRemoved(nextIndex);
                  }
               } else if (message.time.getTime() + 300000L <= next.time.getTime()) {
                  this.messages.add(nextIndex, createTimeMessage(next.time));
                  this.notifyItemInserted(nextIndex);
               }
            }

            // Then the slot before it: at the head a separator always goes first; elsewhere one is
            // added when the previous entry is at least 300000 ms older. For example, 10:00 then
            // 10:05 gets a separator, while 10:00 then 10:04:59 does not.
            if (index == 0) {
               this.messages.add(0, createTimeMessage(message.time));
               this.notifyItemInserted(0);
            } else if (this.messages.get(index - 1).time.getTime() + 300000L <= message.time.getTime()) {
               this.messages.add(index, createTimeMessage(message.time));
               this.notifyItemInserted(index);
            }
         } else {
            // Only the footer is present: a separator and the message are added in front of it.
            this.messages.add(0, createTimeMessage(message.time));
            this.messages.add(1, message);
            this.notifyItemRangeInserted(0, 2);
            this.updateConversationType(message.conType);
         }

         this.recyclerView.smoothScrollToPosition(this.messages.size() - 1);
         // Caps the list at 50 entries by removing from the top. For example, 53 entries drops
         // indexes 0 to 2, and the footer at the end is kept.
         if (this.messages.size() > 50) {
            int overflow = this.messages.size() - 50;
            this.messages.removeRange(0, overflow);
            this.notifyItemRangeRemoved(0, overflow);
         }

         // Only outgoing messages are broadcast, and only when notify is true.
         if (notify && message.direction == 2) {
            ChatMessage.broadcastLocal(message, 0, 7);
         }
      }
   }

   public final void bindImage(long fid, String path, ImageHolder holder) {
      Uri uri;
      if (!path.startsWith("content://") && !path.startsWith("file://")) {
         uri = Uri.fromFile(new File(DYApplication.getChatFileDir(fid), path));
      } else {
         uri = Uri.parse(path);
      }

      Pair size = ImageUtils.getImageSize(uri);
      int width = (Integer) size.first;
      int height = (Integer) size.second;
      if (width > height) {
         int max = this.maxImageWidth;
         if (width > max) {
            height = (int) (height * 1.0F / width * max);
            width = max;
         }
      } else {
         int max = this.maxImageWidth;
         if (height > max) {
            width = (int) (width * 1.0F / height * max);
            height = max;
         }
      }

      ViewGroup.LayoutParams params = holder.imageContainer.getLayoutParams();
      params.width = width;
      params.height = height;
      holder.imageContainer.setLayoutParams(params);
      ImageUtils.loadImage(uri, this.activity, holder.imageView, false);
   }

   /**
    * Loads a page of stored messages around an anchor and hands it to HistoryLoadedTask on the UI
    * thread. atHead anchors on the first real message (type below 1024) from the top, and
    * otherwise on the last one above the footer. An initial load, or a list holding only the
    * footer, passes a null anchor. The query runs on the calling thread while the adapter lock is
    * held.
    */
   public final synchronized void loadHistory(boolean atHead, boolean initial) {
      Message3 message = null;
      Long anchorId = null;
      if (!initial && this.messages.size() > 1) {
         if (atHead) {
            for (int index = 0; index < this.messages.size() - 1; index++) {
               message = this.messages.get(index);
               if (message.type < 1024) {
                  break;
               }
            }

            // If no real message exists, the anchor is the id of the last entry examined.
            anchorId = message.id;
         } else {
            for (int index = this.messages.size() - 2; index >= 0; index--) {
               message = this.messages.get(index);
               if (message.type < 1024) {
                  break;
               }
            }

            anchorId = message.id;
         }
      }

      ArrayList list = UrlUtils.loadMessages(this.conversationId, anchorId, atHead);
      this.activity.runOnUiThread(new HistoryLoadedTask(this, initial, list, atHead, anchorId));
   }

   /**
    * Copies the recording into the default media directory under a new .m4a name and reports the
    * result; recordingPath is cleared whether or not the copy worked.
    */
   public final void saveRecording() {
      if (this.recordingPath != null) {
         String fileName = IdGenerator.nextId() + ".m4a";
         if (MediaSaver.saveImgFileToDefDir(new File(DYApplication.getChatFileDir(this.conversationId), this.recordingPath), 3, fileName) != null) {
            this.activity.showNotice("文件保存成功", 3);
         } else {
            this.activity.showToast("文件保存失败");
         }

         this.recordingPath = null;
      }
   }

   /**
    * Toggles playback for the clip at position. Tapping the clip that is playing resets the player
    * and restores its icon. Otherwise the previous icon's animation is stopped, this icon
    * animates, and the player is reset, pointed at the message's file in the chat directory of
    * fid, and started.
    */
   public final void playVoice(int position, Message3 message, ImageView icon) {
      if (this.audioPlayer.isPlaying() && this.playingPosition == position) {
         this.audioPlayer.reset();
         this.stopPlayAnimation(icon);
      } else {
         ImageView previous = this.playingImage;
         if (previous != null) {
            this.stopPlayAnimation(previous);
         }

         this.playingImage = icon;
         AnimationDrawable drawable = null;
         // The icon's tag caches a Pair of its AnimationDrawable and a flag (1 for direction 1, 2
         // otherwise); stopPlayAnimation reads the flag to pick the idle image.
         if (icon.getTag() != null) {
            drawable = (AnimationDrawable) ((Pair) icon.getTag()).first;
         }

         if (drawable == null) {
            if (message.direction == 1) {
               icon.setTag(new Pair((AnimationDrawable) this.activity.getResources().getDrawable(2131165276), Integer.valueOf(1)));
            } else {
               icon.setTag(new Pair((AnimationDrawable) this.activity.getResources().getDrawable(2131165277), Integer.valueOf(2)));
            }

            drawable = (AnimationDrawable) ((Pair) icon.getTag()).first;
         }

         icon.setImageDrawable(drawable);
         drawable.start();
         this.audioPlayer.reset();
         this.audioPlayer.setSourceFile(new File(DYApplication.getChatFileDir(message.fid), message.content));
         this.audioPlayer.play();
         this.playingPosition = position;
      }
   }

   /**
    * Removes the message at position together with its neighbouring separators, deletes its row
    * from zy_message and drops it from MessageQueue.pendingMessages. A null message skips the
    * database and queue steps. position must hold a real message, and entry 0 must be a separator.
    */
   public final void deleteMessage(Message3 message, int position) {
      boolean isLast = position == this.messages.size() - 2;

      if (message != null) {
         long clientSeq = message.clientSeq;
         MessageQueue.pendingMessages.remove(Long.valueOf(clientSeq));
      }

      // Newest message: the separator directly above it is removed if present, and the message
      // itself is removed further below.
      if (isLast) {
         int previous = position - 1;
         if (previous > -1 && this.messages.get(previous).type == 1026) {
            this.messages.remove(previous);
            this.notifyItemRemoved(previous);
            position = previous;
         }
      } else if (position != 1) {
         int start;
         for (start = position - 1; start >= 0 && this.messages.get(start).type >= 1024; start--) {
         }

         do {
            position++;
         } while (position < this.messages.size() - 1 && this.messages.get(position).type >= 1024);

         int from = start + 1;
         this.messages.removeRange(from, position);
         this.notifyItemRangeRemoved(from, position - start - 1);
         if (this.messages.get(start).time.getTime() + 300000L <= this.messages.get(from).time.getTime()) {
            this.messages.add(from, createTimeMessage(this.messages.get(from).time));
            this.notifyItemInserted(from);
         }

         // -1 tells the common removal below that this branch has already removed the message.
         position = -1;
      } else {
         // First message under the head separator: the head separator takes the next entry's time,
         // a separator right after it is dropped, and the message is removed below.
         int next = position + 1;
         this.messages.get(0).time = this.messages.get(next).time;
         this.notifyItemChanged(0);
         if (this.messages.get(next).type == 1026) {
            this.messages.remove(next);
            this.notifyItemRemoved(next);
         }
      }

      if (message != null) {
         long id = message.id;
         DYApplication.database.execSQL("delete from zy_message where id = ?", new Object[]{Long.valueOf(id)});
      }

      if (position != -1) {
         this.messages.remove(position);
         this.notifyItemRemoved(position);
      }

      // After the newest message is deleted, the conversation's last message id becomes that of
      // the newest remaining real entry, or 0, and event 15 is broadcast locally with the
      // conversation id.
      if (isLast && message != null) {
         long lastId = 0L;
         if (this.messages.size() > 1) {
            for (int index = this.messages.size() - 2; index >= 0; index--) {
               if (this.messages.get(index).type < 1024) {
                  lastId = this.messages.get(index).id;
                  break;
               }
            }
         }

         UrlUtils.updateConversation(null, this.conversationId, lastId, 0L);
         LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
         Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_im");
         intent.putExtra("event", 15);
         intent.putExtra("fid", this.conversationId);
         broadcaster.sendBroadcast(intent);
      }
   }

   /**
    * Requires the tag set by playVoice; it stops the animation and puts back the idle image for
    * that direction.
    */
   public final void stopPlayAnimation(ImageView icon) {
      Pair tag = (Pair) icon.getTag();
      ((AnimationDrawable) tag.first).stop();
      if (((Integer) tag.second).intValue() == 1) {
         icon.setImageDrawable(this.activity.getResources().getDrawable(2131165301));
      } else {
         icon.setImageDrawable(this.activity.getResources().getDrawable(2131165304));
      }
   }

   // Status: -1 downloading, -2 failed, -3 expired, 1 or 2 available.
   public final void updateImageState(ImageHolder holder, int status, Integer width, Integer height) {
      // Sets the overlays for the status; the gif runs only while the status is -1. width and
      // height are unboxed for every negative status, so they must be non-null then, while 1 and 2
      // may pass null.
      if (status != 1 && status != 2) {
         if (status == -1) {
            if (holder.loadingLayout.getVisibility() == 4) {
               holder.loadingLayout.setVisibility(0);
            }

            if (holder.retryLayout.getVisibility() == 0) {
               holder.retryLayout.setVisibility(4);
            }
         } else if (status == -2) {
            if (holder.loadingLayout.getVisibility() == 0) {
               holder.loadingLayout.setVisibility(4);
            }

            if (holder.retryLayout.getVisibility() == 4) {
               holder.retryLayout.setVisibility(0);
            }

            holder.retryText.setText("下载失败，点击重试");
         } else if (status == -3) {
            if (holder.loadingLayout.getVisibility() == 0) {
               holder.loadingLayout.setVisibility(4);
            }

            if (holder.retryLayout.getVisibility() == 4) {
               holder.retryLayout.setVisibility(0);
            }

            holder.retryText.setText("文件已过期");
         }
      } else {
         if (holder.loadingLayout.getVisibility() == 0) {
            holder.loadingLayout.setVisibility(4);
         }

         if (holder.retryLayout.getVisibility() == 0) {
            holder.retryLayout.setVisibility(4);
         }
      }

      // Negative statuses have no local image, so the container is sized from the given dimensions
      // with the same 140dp cap as bindImage, and the old bitmap is cleared so a recycled holder
      // does not show another message's image.
      if (status < 0) {
         int scaledWidth = width;
         int scaledHeight = height;
         if (width.intValue() > height.intValue()) {
            int widthValue = width;
            int max = this.maxImageWidth;
            if (widthValue > max) {
               scaledHeight = (int) (height.intValue() * 1.0F / width.intValue() * max);
               scaledWidth = max;
            }
         } else {
            int heightValue = height;
            int max = this.maxImageWidth;
            if (heightValue > max) {
               scaledWidth = (int) (width.intValue() * 1.0F / height.intValue() * max);
               scaledHeight = max;
            }
         }

         ViewGroup.LayoutParams params = holder.imageContainer.getLayoutParams();
         params.height = scaledHeight;
         params.width = scaledWidth;
         holder.imageContainer.setLayoutParams(params);
         holder.imageView.setImageDrawable(null);
      }

      GifDrawable drawable = (GifDrawable) holder.gifView.getDrawable();
      if (status == -1) {
         if (!drawable.isRunning()) {
            drawable.start();
         }
      } else if (drawable.isRunning()) {
         drawable.stop();
      }
   }

   /**
    * Acts only on a change: it updates the activity, stores the new type for the conversation and
    * broadcasts event 17 with fid and conType.
    */
   public final void updateConversationType(int type) {
      if (this.conversationType != type) {
         this.conversationType = type;
         this.activity.updateStatus(type);
         UrlUtils.updateConversation(type, this.conversationId, null);
         LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
         Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_im");
         intent.putExtra("event", 17);
         intent.putExtra("fid", this.conversationId);
         intent.putExtra("conType", type);
         broadcaster.sendBroadcast(intent);
      }
   }

   public final void registerHolder(long clientSeq, ImageHolder holder) {
      synchronized (this.pendingHolders) {
         // A null holder removes the clientSeq entry; otherwise the entry is stored or replaced.
         if (holder != null) {
            this.pendingHolders.put(clientSeq, new Pair2<>(holder, 1));
         } else {
            this.pendingHolders.remove(Long.valueOf(clientSeq));
         }
      }
   }

   /**
    * Redraws the entry at position, e.g. after its send status changed.
    */
   public final void refreshItem(int position) {
      this.notifyItemChanged(position);
   }

   @Override
   public final int getItemCount() {
      // Counts the footer slot too.
      return this.messages.size();
   }

   public static final class MessageList<T> extends ArrayList<T> {
      /**
       * The initial capacity matches the 50-entry cap that insertMessage enforces.
       */
      public MessageList(int capacity) {
         super(capacity);
      }

      // Made public so the adapter can drop ranges of items.
      @Override
      public void removeRange(int fromIndex, int toIndex) {
         super.removeRange(fromIndex, toIndex);
      }
   }

   /**
    * Created for the footer view. It makes that view the refresh view's bottom view and installs
    * the pull-up listener, so the listener is replaced each time a footer holder is created.
    */
   public final class LoadMoreHolder extends RecyclerView.ViewHolder {
      public LoadMoreHolder(View view) {
         super(view);
         ChatAdapter.this.refreshView.setBottomView(view);
         ChatAdapter.this.refreshView.setOnPullUpRefreshingListener(new LoadStateCallback() {
            @Override
            public final void onShow() {
               // Only frozen lists load on pull-up; refreshing blocks overlapping calls, and the
               // load runs past the newest real message on the calling thread.
               if (ChatAdapter.this.frozen) {
                  if (ChatAdapter.this.refreshing) {
                     return;
                  }

                  ChatAdapter.this.refreshing = true;
                  ChatAdapter adapter = ChatAdapter.this;
                  synchronized (adapter) {
                     adapter.loadHistory(false, false);
                  }

                  ChatAdapter.this.refreshing = false;
               }
            }

            @Override
            public final void onHide() {
            }

            @Override
            public final void onReset() {
            }
         });
      }
   }

   public final class TimeHolder extends RecyclerView.ViewHolder {
      public TextView timeText;

      public TimeHolder(View view) {
         super(view);
         this.timeText = (TextView) view.findViewById(R.id.item_ac_chat_time_tv);
      }
   }

   public final class TextHolder extends MessageHolder {
      public static final int INITIAL_TEXT_TAG = 0;
      public TextView textView;

      public TextHolder(View view) {
         super(view);
         this.textView = (TextView) view.findViewById(R.id.item_chat_text_content_tv);
         // Long presses go to ItemLongClickListener, built with 2 here, 1 for images and 3 for
         // voice.
         this.textView.setOnLongClickListener(new ItemLongClickListener(this, 2));
      }
   }

   public final class ImageHolder extends MessageHolder {
      public static final int INITIAL_IMAGE_TAG = 0;
      public FrameLayout imageContainer;
      public ImageView imageView;
      public RelativeLayout loadingLayout;
      public GifImageView gifView;
      public TextView progressText;
      public RelativeLayout retryLayout;
      public TextView retryText;

      public ImageHolder(View view) {
         super(view);
         this.imageContainer = (FrameLayout) view.findViewById(R.id.item_chat_img_fl);
         this.imageView = (ImageView) view.findViewById(R.id.item_chat_img_iv);
         this.loadingLayout = (RelativeLayout) view.findViewById(R.id.item_chat_img_progress_rl);
         this.gifView = (GifImageView) view.findViewById(R.id.item_chat_img_progress_gif);
         ((GifDrawable) this.gifView.getDrawable()).stop();
         this.progressText = (TextView) view.findViewById(R.id.item_chat_img_progress_tv);
         this.retryLayout = (RelativeLayout) view.findViewById(R.id.item_chat_img_error_rl);
         this.retryText = (TextView) view.findViewById(R.id.item_chat_img_error_tv);
         ImageHolder self = this;
         BaseClickListener clickListener = new BaseClickListener() {
            public ImageHolder holder;

            {
               this.holder = self;
            }

            @Override
            public final void onViewClick(View clicked) {
               // -1 means the holder is no longer bound to a position, so the click is ignored.
               int position = this.holder.getAdapterPosition();
               if (position == -1) {
                  return;
               }

               Message3 message = self.getAdapter().messages.get(position);
               int id = clicked.getId();
               // Retry overlay: only a failed (-2) message reacts, by resetting its status to 0
               // and rebinding, which starts the download again; expired (-3) messages ignore the
               // tap.
               if (id != R.id.item_chat_img_error_rl) {
                  if (id == R.id.item_chat_img_iv) {
                     // Collect the on-screen bounds of visible images for the carousel transition.
                     LinearLayoutManager layoutManager = (LinearLayoutManager) self.getAdapter().recyclerView.getLayoutManager();
                     // Records screen x, y, width and height for each visible image, keyed by
                     // message id, using the child at index last - first as the view for position
                     // last.
                     int first = layoutManager.findFirstVisibleItemPosition();
                     int last = layoutManager.findLastVisibleItemPosition();
                     HashMap map = new HashMap<>();
                     for (; last >= first; last--) {
                        Message3 item = self.getAdapter().messages.get(last);
                        if (item != null) {
                           int type = item.type;
                           if (type == -126 || type == -92) {
                              View image = (ImageView) self.getAdapter().recyclerView.getChildAt(last - first)
                                    .findViewById(R.id.item_chat_img_iv);
                              if (image != null) {
                                 int[] bounds = new int[4];
                                 int[] location = new int[2];
                                 image.getLocationOnScreen(location);
                                 bounds[0] = location[0];
                                 bounds[1] = location[1];
                                 bounds[2] = image.getWidth();
                                 bounds[3] = image.getHeight();
                                 map.put(item.id, bounds);
                              }
                           }
                        }
                     }

                     if (map.isEmpty()) {
                        return;
                     }

                     // The bounds map is stored through AccountManager under CONTENT_MAP_KEY, and
                     // the carousel opens at curId with no activity transition (0, 0).
                     AccountManager.put(map, AccountManager.CONTENT_MAP_KEY);
                     Intent intent = new Intent(self.getAdapter().activity, ChatImageCarouselActivity.class);
                     intent.putExtra("fid", self.getAdapter().conversationId);
                     intent.putExtra("curId", message.id);
                     self.getAdapter().activity.startActivity(intent);
                     self.getAdapter().activity.overridePendingTransition(0, 0);
                  }
               } else if (message.getStatus().intValue() == -2) {
                  try {
                     message.getExtra().put("status", 0);
                  } catch (JSONException e) {
                     throw new RuntimeException(e);
                  }

                  self.getAdapter().notifyItemChanged(position);
               }
            }
         };
         this.retryLayout.setOnClickListener(clickListener);
         this.imageView.setOnClickListener(clickListener);
         this.imageView.setOnLongClickListener(new ItemLongClickListener(this, 1));
      }

      final ChatAdapter getAdapter() {
         return ChatAdapter.this;
      }
   }

   public final class VoiceHolder extends MessageHolder {
      public static final int INITIAL_VOICE_TAG = 0;
      public LinearLayout voiceLayout;
      public ImageView voiceIcon;
      public TextView durationText;

      public VoiceHolder(View view) {
         super(view);
         // Unlike the other holders, the status views are bound here. initialized stays false, so
         // the first bind of an outgoing voice message looks them up again and replaces playIcon's
         // listener with PostMenuClickListener.
         this.playIcon = (ImageView) view.findViewById(R.id.inc_ac_chat_send_status_fl_failed_icon_iv);
         this.playingGif = (GifImageView) view.findViewById(R.id.inc_ac_chat_send_status_fl_loading_gif);
         this.gifDrawable = (GifDrawable) this.playingGif.getDrawable();
         this.gifDrawable.stop();
         VoiceClickListener clickListener = new VoiceClickListener();
         this.voiceLayout = (LinearLayout) view.findViewById(R.id.item_chat_voice_ll);
         this.voiceIcon = (ImageView) view.findViewById(R.id.item_chat_voice_iv);
         this.durationText = (TextView) view.findViewById(R.id.item_chat_voice_tv);
         this.voiceLayout.setOnClickListener(clickListener);
         this.voiceLayout.setOnLongClickListener(new ItemLongClickListener(this, 3));
         this.playIcon.setOnClickListener(clickListener);
      }

      public final class VoiceClickListener extends BaseClickListener {
         public final VoiceHolder voiceHolder;
         public VoiceHolder holderRef = VoiceHolder.this;

         public VoiceClickListener() {
            this.voiceHolder = VoiceHolder.this;
         }

         @Override
         public final void onViewClick(View view) {
            int position = this.holderRef.getAdapterPosition();
            if (position == -1) {
               return;
            }

            Message3 message = this.voiceHolder.getAdapter().messages.get(position);
            int id = view.getId();
            // Tapping the retry icon resets the status to 0 and rebinds, which restarts an
            // incoming download.
            if (id != R.id.inc_ac_chat_send_status_fl_failed_icon_iv) {
               if (id == R.id.item_chat_voice_ll) {
                  ChatAdapter adapter = this.voiceHolder.getAdapter();
                  // One player is created lazily and then shared through the adapter.
                  if (adapter.audioPlayer == null) {
                     adapter.audioPlayer = new AudioPlayer(adapter.recyclerView, new ActionTask2(3, this));
                  }

                  int fileStatus = message.getStatus();
                  // Incoming clip: status 0 or -2 queues a download with autoPlay set, and -3
                  // shows an expired toast. Any status of 0 or below then returns without playing,
                  // including -1 while downloading.
                  if (message.direction == 1) {
                     if (fileStatus != 0 && fileStatus != -2) {
                        if (fileStatus == -3) {
                           this.voiceHolder.getAdapter().activity.showToast("文件已过期");
                        }
                     } else {
                        try {
                           message.getExtra().put("status", 0);
                           message.getExtra().put("autoPlay", true);
                        } catch (JSONException e) {
                           throw new RuntimeException(e);
                        }

                        this.voiceHolder.getAdapter().notifyItemChanged(position);
                     }

                     if (fileStatus <= 0) {
                        return;
                     }
                  }

                  int direction = message.direction;
                  // Outgoing clips play from the local file at once; incoming ones only when the
                  // status is 1 or 2.
                  if (direction == 2 || direction == 1 && (fileStatus == 1 || fileStatus == 2)) {
                     VoiceHolder holder = this.voiceHolder;
                     holder.getAdapter().playVoice(position, message, holder.voiceIcon);
                  }
               }
            } else {
               try {
                  message.getExtra().put("status", 0);
               } catch (JSONException e) {
                  throw new RuntimeException(e);
               }

               this.voiceHolder.getAdapter().notifyItemChanged(position);
            }
         }
      }

      final ChatAdapter getAdapter() {
         return ChatAdapter.this;
      }
   }

   public final class StatusHolder extends RecyclerView.ViewHolder {
      public TextView statusText;

      public StatusHolder(View view) {
         super(view);
         this.statusText = (TextView) view.findViewById(R.id.item_ac_chat_kf_status_tv);
      }
   }

   public final class NoticeHolder extends RecyclerView.ViewHolder {
      public TextView noticeText;

      public NoticeHolder(View view) {
         super(view);
         this.noticeText = (TextView) view.findViewById(R.id.item_ac_chat_tpc_status_tv);
      }
   }

   public final class CardHolder extends RecyclerView.ViewHolder {
      public final ChatAdapter chatAdapter = ChatAdapter.this, outer = ChatAdapter.this;
      public static final int INITIAL_CARD_TAG = 0;
      public CardView cardView;
      public ImageView coverImage;
      public TextView titleText;
      public TextView summaryText;
      public LinearLayout itemsLayout;

      public CardHolder(View view) {
         super(view);
         this.cardView = (CardView) view.findViewById(R.id.item_chat_mail_cover_cv);
         this.coverImage = (ImageView) view.findViewById(R.id.item_chat_mail_cover_iv);
         this.titleText = (TextView) view.findViewById(R.id.item_chat_mail_title_tv);
         this.summaryText = (TextView) view.findViewById(R.id.item_chat_mail_summary_tv);
         this.itemsLayout = (LinearLayout) view.findViewById(R.id.item_chat_mail_items_ll);
         ViewGroup.LayoutParams params = this.coverImage.getLayoutParams();
         // The cover height is three quarters of the screen width minus 25dp on each side, for
         // example (1080 - 150) × 0.75 = 697px at density 3.0.
         params.height = (int) ((ChatAdapter.this.screenWidth - ChatAdapter.this.density * 25.0F * 2.0F) * 0.75);
         this.coverImage.setLayoutParams(params);
         // Clicks on the whole card go to a ClickHandler built with 13.
         view.setOnClickListener(new ClickHandler(13, this));
      }
   }

   /**
    * Base for text, image and voice holders. Text and image holders get their send-status views on
    * the first bind, and initialized records whether that lookup has run.
    */
   public class MessageHolder extends RecyclerView.ViewHolder {
      public final ChatAdapter adapter = ChatAdapter.this, outer = ChatAdapter.this;
      public ImageView playIcon;
      public GifImageView playingGif;
      public GifDrawable gifDrawable;
      public boolean initialized = false;

      public MessageHolder(View view) {
         super(view);
      }
   }
}
