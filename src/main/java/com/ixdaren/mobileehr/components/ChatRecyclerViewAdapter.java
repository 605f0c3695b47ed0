/*
 * Renders a live Realm collection of chat messages as rows, each with an optional heading, a
 * bubble of message text, a strip of attachments and a status annotation. For each row,
 * onBindViewHolder first hides every part, then shows only what the message needs: a heading when
 * sender or time breaks from the previous row, and a Sending, Failed or Read annotation. It aligns
 * the row left for received messages and right for sent ones, and starts an async Realm write that
 * marks an unread received message as read. The attached RecyclerView is kept in _recyclerView and
 * supplies the context and message queue for binding, so binding needs the adapter to be attached.
 * _previousReadAnnotationID holds the one row showing a Read annotation, so an older one can be
 * hidden later on the UI thread.
 */
package com.ixdaren.mobileehr.components;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.ReverseIterable;
import com.ixdaren.mobileehr.model.realm.ChatAttachment;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.Util;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

import java.util.Date;
import java.util.Locale;

/**
 * Adapts ChatMessage rows from an ordered Realm collection into ChatItemViewHolder rows.
 */
public class ChatRecyclerViewAdapter extends RealmRecyclerViewAdapter<ChatMessage, ChatRecyclerViewAdapter.ChatItemViewHolder> {

	private final String TAG = LogUtil.makeTag(getClass());
	/**
	 * 1000 * 60 * 10 = 600,000 ms; an unconfirmed, not-failed message counts as still sending only
	 * while its send time is within this window of now.
	 */
	private static final long SEND_TIME_LIMIT = 1000 * 60 * 10;  // 10 Minutes

	/**
	 * Status shown under a message; getAnnotationForTypeMessage picks one constant per bind, and
	 * each constant carries an integer id reachable through getId.
	 */
	enum MWChatAnnotationType {

		None(0),
		AttemptingToSend(1),
		FailedToSend(2),
		Read(3);

		final int _id;

		MWChatAnnotationType(int id) {
			_id = id;
		}

		public int getId() {
			return _id;
		}
	}

	private RecyclerView _recyclerView;  //The RecyclerView this adapter is attached to
	private Realm _realm;
	/**
	 * Unique ID of the message whose row last got a Read annotation; 0 means none yet, and
	 * removePreviousReadAnnotationAsync ignores values that are not positive.
	 */
	private long _previousReadAnnotationID = 0;

	public ChatRecyclerViewAdapter(OrderedRealmCollection<ChatMessage> data, Realm realm) {
		// The second argument turns on RealmRecyclerViewAdapter auto-update, so changes to the
		// managed collection notify this adapter.
		super(data, true);
		_realm = realm;
		// Stable ids let removePreviousReadAnnotation find a row's holder by message ID with
		// findViewHolderForItemId.
		setHasStableIds(true);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// Stored because binding reads its context for strings, layout managers and screen width,
		// and the Read-annotation cleanup posts to it.
		_recyclerView = recyclerView;
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		_recyclerView = null;
	}

	@Override
	public long getItemId(int position) {
		ChatMessage chatMessage = getItem(position);
		if (chatMessage == null) {
			throw new MEHRException("ChatMessage could not be retrieved from position " + position + " - Realm closed?  Adapter data empty?");
		}
		return chatMessage.getUniqueID();
	}

	@Override
	public ChatItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		try {
			
			if (App.UseVerboseLayoutLogging && App.LogToConsole) { Log.d(TAG, "onCreateViewHolder(): viewType = " + viewType); }
			
			// Every viewType gets the same chat_history_row layout; attachToRoot is false because
			// RecyclerView adds the row itself.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_history_row, parent, false);
			ChatItemViewHolder viewHolder = new ChatItemViewHolder(view);
	
			return viewHolder;			
		} catch (Exception ex) {
			LogUtil.logException(TAG, "Error in onCreateViewHolder()", ex);
		}
		
		// Reached only when inflation or holder construction threw and the exception was logged.
		return null;
	}

	@Override
	public void onBindViewHolder(ChatItemViewHolder viewHolder, int position) {

		try {
			if (App.UseVerboseLayoutLogging && App.LogToConsole)
				{ Log.d(TAG, "onBindViewHolder(): viewHolder class = " + viewHolder.getClass().getSimpleName() + ", position=" + position + ", isMainThread=" + Util.isMainThread()); }

						
			// Looked up by position on each bind, so the row reflects the collection as it is now.
			ChatMessage chatMessage = getItem(position);  //Realm object
			if (chatMessage == null) {
				throw new MEHRException("no item at position " + position);				
			}
			boolean showHeading = isHeadingNeededForMessage(chatMessage, position);
			boolean hasMessageText = !TextUtils.isEmpty(chatMessage.getMessageText());
			boolean isReceivedMessage = ChatUtil.isReceivedMessage(chatMessage);

			if (App.UseVerboseLayoutLogging && App.LogToConsole) {
				Log.d(TAG, String.format("%s: messageID=%s, isReceivedMessage=%s, dateReadByRecipient=%s, showHeading=%s" + ChatUtil.substringOfMessageIfInMMTEST(chatMessage), "onBindViewHolder()", chatMessage.getUniqueID(), isReceivedMessage, chatMessage.getDateReadByRecipient(), showHeading));
			}			
							
			// Holders are reused across messages, so each optional part is hidden first and shown
			// again below only if this message needs it.
			viewHolder.headingView.setVisibility(View.GONE);  //Not all rows will have a heading shown, so set default to 'hide'	

			viewHolder.messageView.setVisibility(View.GONE);  //Not all rows will have a message shown, so set default to 'hide'
			
			viewHolder.chatAttachmentCountView.setVisibility(View.GONE);
			viewHolder.chatAttachmentsView.setVisibility(View.GONE);

			viewHolder.annotationView.setVisibility(View.GONE);

			if (showHeading) {
				
				// A received message with a non-empty sender name gets the name plus four spaces
				// ahead of the date; today's messages use the Today label with the short
				// date-or-time form, older ones the short date-time form.
				if (isReceivedMessage && (chatMessage.getSenderName() != null) && (chatMessage.getSenderName().length() > 0)) {
					String sender = chatMessage.getSenderName() + "    ";
					if (DateUtils.isToday(chatMessage.getDateSendWasPressed().getTime())) {
                        viewHolder.headingView.setText(String.format("%s%s %s", sender, _recyclerView.getContext().getString(R.string.Today), DateTimeUtil.toShortDateOrTimeString(chatMessage.getDateSendWasPressed())));
					} else {
						viewHolder.headingView.setText(String.format("%s%s", sender, DateTimeUtil.toShortDateTimeString(chatMessage.getDateSendWasPressed())));
					}
				} else {
					if (DateUtils.isToday(chatMessage.getDateSendWasPressed().getTime())) {
                        viewHolder.headingView.setText(String.format("%s %s", _recyclerView.getContext().getString(R.string.Today), DateTimeUtil.toShortDateOrTimeString(chatMessage.getDateSendWasPressed())));
					} else {
						viewHolder.headingView.setText(String.format("%s", DateTimeUtil.toShortDateTimeString(chatMessage.getDateSendWasPressed())));
					}
				}				
				viewHolder.headingView.setVisibility(View.VISIBLE);
			}
				
			if (hasMessageText) {
				viewHolder.messageView.setText(chatMessage.getMessageText());				
				viewHolder.messageView.setVisibility(View.VISIBLE);
			}
      
			// Bubbles may take at most 71% of the app's screen width; for 1080 px that is 1080 *
			// 0.71 = 766.8, truncated to 766 by the int cast.
			double widthPercentage = .71;
            int maxWidth = (int)(DeviceUtil.getAppScreenWidthInPixels(_recyclerView.getContext()) * widthPercentage);
            
            int attachmentCount = chatMessage.getChatAttachments().size();
            if (attachmentCount > 0) {
            	viewHolder.chatAttachmentCountView.setText(String.format(App.AppContext.getString(R.string.ChatAttachmentCountLabel), attachmentCount));
            	viewHolder.chatAttachmentCountView.setTextColor(ColorHelper.getSelectedButtonBackgroundColor());
            	viewHolder.chatAttachmentCountView.setHighlightColor(viewHolder.chatAttachmentCountView.getCurrentTextColor());
            	viewHolder.chatAttachmentCountView.setVisibility(View.VISIBLE);
                
            	// A new child adapter and layout manager are built on every bind with attachments;
            	// onViewRecycled detaches the adapter again.
            	ChatAttachmentRecyclerViewAdapter chatAttachmentRecyclerViewAdapter = new ChatAttachmentRecyclerViewAdapter(chatMessage.getChatAttachments());
            	LinearLayoutManager chatAttachmentLayoutManager = new LinearLayoutManager(_recyclerView.getContext());
				// Sent messages stack their attachments from the end of the horizontal strip,
				// matching their right-aligned row.
				if (isReceivedMessage == false) {
					chatAttachmentLayoutManager.setStackFromEnd(true);
				}
            	chatAttachmentLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            	viewHolder.chatAttachmentsView.setLayoutManager(chatAttachmentLayoutManager);
            	viewHolder.chatAttachmentsView.setHasFixedSize(false);
            	viewHolder.chatAttachmentsView.setAdapter(chatAttachmentRecyclerViewAdapter);
            	viewHolder.chatAttachmentsView.setVisibility(View.VISIBLE);
				viewHolder.chatAttachmentsView.scrollToPosition(0);
            }
            
			// At most one annotation per row; its text, weight, underline and color are set here,
			// and visibility is decided after the branches.
			MWChatAnnotationType annotationType = getAnnotationForTypeMessage(chatMessage);
            if (annotationType != MWChatAnnotationType.None) {
            	if (annotationType == MWChatAnnotationType.AttemptingToSend) {
            		viewHolder.annotationView.setText(R.string.chatAnnotation_Sending);
            		viewHolder.annotationView.setTypeface(viewHolder.annotationView.getTypeface(), Typeface.BOLD);
            		viewHolder.annotationView.getPaint().setUnderlineText(false);
            		viewHolder.annotationView.setTextColor(ColorHelper.getChatAnnotationWarningTextColor());
            		
            		// Progress is the count of attachments with an upload date set; for 3
            		// attachments with 1 uploaded the text becomes the sending label followed by
            		// "(1 of 3)".
            		attachmentCount = chatMessage.getChatAttachments().size();	
 					if (attachmentCount > 0) {
 						int attachmentsUploaded = 0;
 						for(ChatAttachment chatAttachment : chatMessage.getChatAttachments()) {
 							//Check if  attachment has been successfully transferred...
 							if (chatAttachment.getDateFileUploadedToServer() != null) {
 								attachmentsUploaded++;
 							}
 						}
		            	viewHolder.annotationView.setText(String.format(Locale.getDefault(), "%s (%d of %d)", viewHolder.annotationView.getText(), attachmentsUploaded, attachmentCount));		            		
 		            }
            		
            	} else if (annotationType == MWChatAnnotationType.FailedToSend) {
            		viewHolder.annotationView.setText(R.string.chatAnnotation_FailedToSend);
             		viewHolder.annotationView.setTypeface(viewHolder.annotationView.getTypeface(), Typeface.BOLD);
             		// Only the failed annotation is underlined; the other branches turn underline
             		// off because the holder's paint may keep it from an earlier bind.
             		viewHolder.annotationView.getPaint().setUnderlineText(true);            	
              		viewHolder.annotationView.setTextColor(ColorHelper.getChatAnnotationWarningTextColor());
               		
             	} else if (annotationType == MWChatAnnotationType.Read) {
             		viewHolder.annotationView.setText(formattedReadAnnotation(chatMessage));
             		viewHolder.annotationView.setTypeface(null, Typeface.NORMAL);
             		viewHolder.annotationView.getPaint().setUnderlineText(false);            	
             		viewHolder.annotationView.setTextColor(ColorHelper.getChatAnnotationTextColor());

					// When a different message takes the Read annotation, the previous one is
					// queued for hiding; the old ID goes into the call before the field is
					// overwritten, so the posted task gets the old value.
					if (_previousReadAnnotationID != chatMessage.getUniqueID()) {
						removePreviousReadAnnotationAsync(_previousReadAnnotationID);  //Will be attempted before updating _previousReadAnnotationID
						_previousReadAnnotationID = chatMessage.getUniqueID();
					}

            	} else {
               		//TODO:  Cover remaining types...
               		LogUtil.logWarning(TAG, "onBindViewHolder(): Warning - Unexpected MWChatAnnotationType: " + annotationType);
            	}
            	
            	//Final sanity check before trying to show the layout...
            	if (!TextUtils.isEmpty(viewHolder.annotationView.getText())) {
               		// The annotation becomes visible only if some branch left non-empty text in
               		// it.
               		viewHolder.annotationView.setVisibility(View.VISIBLE);
               		if (App.UseVerboseLayoutLogging && App.LogToConsole) { Log.d(TAG, "onBindViewHolder(): adding annotation with text=" + viewHolder.annotationView.getText()); }
            	}
            }
                                    
			// The limit is set on every bind, whatever the message text.
			viewHolder.messageView.setMaxWidth(maxWidth);
			
			// Received rows show the left bubble hook and align left; sent rows show the right
			// hook and align right.
			if (isReceivedMessage) {				
				viewHolder.messageView.setDisplayLeftHook(true);
				viewHolder.messageView.setDisplayRightHook(false);
				viewHolder.messageView.setTextColor(ColorHelper.getReceivedChatTextColor());
				viewHolder.messageView.setHighlightColor(viewHolder.messageView.getCurrentTextColor());
				leftJustifyChatItem(viewHolder);								
			} else {				
				viewHolder.messageView.setDisplayRightHook(true);
				viewHolder.messageView.setDisplayLeftHook(false);
				viewHolder.messageView.setTextColor(ColorHelper.getSentChatTextColor());
				viewHolder.messageView.setHighlightColor(viewHolder.messageView.getCurrentTextColor());
				rightJustifyChatItem(viewHolder);
			}

			// Bubble color is set after alignment and depends on received, undelivered or sent
			// state.
			formatChatItemAsNormal(viewHolder, chatMessage);

			// Binding a received message that has no read date is what triggers marking it read;
			// once the date is written, later binds skip this.
			if (shouldMarkMessageAsRead(chatMessage, isReceivedMessage)) {
				updateMessageAsReadAsync(chatMessage);
			}

			if (App.UseVerboseLayoutLogging && App.LogToConsole) { Log.d(TAG, "onBindViewHolder(): finished."); }

		} catch (Exception ex) {
			LogUtil.logException(TAG, "Error in onBindViewHolder()", ex);
		}
		
	}
	
	/**
	 * Fills the Read template with the recipient's read date in short date-or-time form;
	 * removePreviousReadAnnotation compares against this same string.
	 */
	private String formattedReadAnnotation(ChatMessage chatMessage) {
		
		return String.format(App.AppContext.getString(R.string.chatAnnotation_Read), DateTimeUtil.toShortDateOrTimeString(chatMessage.getDateReadByRecipient()));
		
	}
	
	/**
	 * True for the first row, when the time from the previous message is at least one minute, or
	 * when the sender ID differs; two null sender IDs count as the same sender. With one sender at
	 * 10:00:00 and 10:00:45 the second row has no heading, but at 10:01:00 it would get one.
	 */
	private boolean isHeadingNeededForMessage(ChatMessage chatMessage, int position) {
		ChatMessage prevChatMessage;
		
		if (position == 0) {  //Handle edge-case...
			prevChatMessage = null;
		} else {
			prevChatMessage = getItem(position - 1);
		}
		
		Long sender = chatMessage.getSenderID();
		Long prevSender = (prevChatMessage == null) ? null : prevChatMessage.getSenderID();
		
		return (prevChatMessage == null || 
				DateTimeUtil.timeDifference(prevChatMessage.getDateSendWasPressed(), chatMessage.getDateSendWasPressed()) >= DateUtils.MINUTE_IN_MILLIS ||
				((sender != null) && !sender.equals(prevSender)) || ((sender == null) && (prevSender != null)));
	}
		
	/**
	 * With no server receipt, a message pressed 5 minutes ago and not marked failed is
	 * AttemptingToSend, while one pressed 11 minutes ago is FailedToSend. Math.abs lets a send
	 * time slightly in the future also count as within the window. Read is returned only when read
	 * receipts are enabled and this is the newest read sent message.
	 */
	private MWChatAnnotationType getAnnotationForTypeMessage (ChatMessage chatMessage) {
		
		if (chatMessage.getDateReceivedByServer() == null) {
			if (chatMessage.getDateSendFailed() == null && Math.abs(DateTimeUtil.timeDifference(chatMessage.getDateSendWasPressed(), new Date())) <= SEND_TIME_LIMIT) {
				return MWChatAnnotationType.AttemptingToSend;
			} else {
				return MWChatAnnotationType.FailedToSend;
			}
		} else if (App.ShouldDisplayReadReceiptsToClients && isLastReadSentMessage(chatMessage)) {
			return MWChatAnnotationType.Read;			
		}
			
		return MWChatAnnotationType.None;
	}
	
	private boolean isLastReadSentMessage(ChatMessage chatMessage) {
		
		//Given a message:
		//1. return False if it has no ReadByRecipient annotation
		//2. return False if it is a received message
		//3. return True if it is the first read sent message when walking up from the end of the list
		//              i.e. it is most recent sent message with a ReadByRecipient annotation

		if (getData() == null) {  //If 'Realm' is closed too soon, data might be lost and then we wouldn't have any way of determining if the current message was the last read sent message...
			throw new MEHRException("isLastReadSentMessage(): " + getClass().getSimpleName() + " lost its data - Was Realm closed too soon?");
		}
		
		if (chatMessage.getDateReadByRecipient() == null) {
			return false;
		} else if (ChatUtil.isReceivedMessage(chatMessage)) {
			return false;
		} else {
			// Walks from the newest message backwards; each bind of a read sent message may scan
			// up to the whole collection.
			for (ChatMessage prevChatMessage : new ReverseIterable<ChatMessage>(getData())) {
				if (prevChatMessage.getUniqueID() == chatMessage.getUniqueID()) {
					return true;
				}
				if (prevChatMessage.getDateReadByRecipient() != null && ChatUtil.isSentMessage(prevChatMessage)) {
					return false;
				}
			}
		}
		
		// Reached only if the message is not found in the data and no read sent message comes
		// after it.
		LogUtil.logWarning(TAG, "isLastReadSentMessage(): logic error - unexpected exit from for loop");
		return false;
	}

	//Remove any previous Read annotation except for the last one
	// Called from UI thread
	private void removePreviousReadAnnotationAsync(long previousReadAnnotationID) {

		// A non-positive ID means no row has shown a Read annotation yet, so nothing is posted.
		if (previousReadAnnotationID > 0) {
			if (App.LogToConsole) {
				Log.d(TAG, "removePreviousReadAnnotationAsync(): Posting a Runnable to remove previous Read annotation for messageUniqueID = " + previousReadAnnotationID);
			}

			// The task runs later on the UI thread through the RecyclerView's message queue, after
			// the current bind has returned.
			_recyclerView.post(new Runnable() {

				@Override
				public void run() {
					removePreviousReadAnnotation(previousReadAnnotationID);
				}

				private void removePreviousReadAnnotation(long messageUniqueID) {

					if (App.LogToConsole) {
						Log.d(TAG, "removePreviousReadAnnotation(): messageUniqueID = " + messageUniqueID);
					}

					// A fresh default Realm is opened for the lookup and closed in the finally
					// block; an open transaction is cancelled before closing.
					Realm realm = Realm.getDefaultInstance();
					try {

						ChatMessage chatMessage = ChatUtil.getMessageByID(messageUniqueID, realm);
						if (chatMessage != null) {

							// Works because stable ids are on; yields null when no holder is laid
							// out for that item id.
							ChatItemViewHolder viewHolder = (ChatItemViewHolder)_recyclerView.findViewHolderForItemId(messageUniqueID);
							String expectedAnnotation = formattedReadAnnotation(chatMessage);
							if (viewHolder == null) {
								if (App.LogToConsole) {
									Log.d(TAG, "removePreviousReadAnnotation(): viewHolder is null - presumably it was scrolled off screen and then recycled");
								}
							} else if (viewHolder.annotationView.getText().toString().equals(expectedAnnotation)) {
								viewHolder.annotationView.setVisibility(View.GONE);
								viewHolder.annotationView.setText(null);
							} else {
								if (App.LogToConsole) {
									Log.d(TAG, "removePreviousReadAnnotation(): Warning - no action taken - annotation='" + viewHolder.annotationView.getText().toString() + "', expectedAnnotation='" + expectedAnnotation + "'");
								}
							}
						} else {
							LogUtil.logWarning(TAG, "removePreviousReadAnnotation(): WARNING - ChatMessage " + messageUniqueID + " no longer exists in Realm");
						}
					} catch (Exception ex) {
						LogUtil.logException(TAG, "Error in removePreviousReadAnnotation() - " + ex.getMessage(), ex);
					} finally {
						if (realm.isInTransaction()) {
							realm.cancelTransaction();
						}
						realm.close();
					}
				}
			});
		} else {
			if (App.LogToConsole) {
				Log.d(TAG, "removePreviousReadAnnotationAsync(): No previous Read annotation to remove.");
			}
		}
	}

	//Left justifies the chat item within its ConstraintLayout
	private void leftJustifyChatItem(ChatItemViewHolder viewHolder) {
		
		// Alignment works by editing constraints, so the row's root view must be a
		// ConstraintLayout.
		if (viewHolder.itemView instanceof ConstraintLayout) {
			addSideConstraints(ConstraintSet.LEFT, viewHolder);							
		} else {
			LogUtil.logError(TAG, "leftJustifyChatItem(): Error - viewHolder.itemView is not a ConstraintLayout - unable to set constraint to left justify the chat message");
		}
		
	}

	//Right justifies the chat item within its ConstraintLayout
	private void rightJustifyChatItem(ChatItemViewHolder viewHolder) {
		
		if (viewHolder.itemView instanceof ConstraintLayout) {
			addSideConstraints(ConstraintSet.RIGHT, viewHolder);							
		} else {
			LogUtil.logError(TAG, "rightJustifyChatItem(): Error - viewHolder.itemView is not a ConstraintLayout - unable to set constraint to right justify the chat message");
		}
		
	}

	
	/**
	 * Clones the row's current constraints, pins heading, message and annotation to the given
	 * parent side and clears their other side. On the left, the count sits at the parent edge with
	 * the attachment strip 4 px beyond it; on the right, the strip sits at the edge with the count
	 * 4 px before it. The result is applied back to the same layout.
	 */
	private void addSideConstraints(int side, ChatItemViewHolder viewHolder) {
		
		if (side != ConstraintSet.LEFT && side != ConstraintSet.RIGHT) {
			throw new IllegalArgumentException("Invalid side value - expected ConstraintSet.LEFT or .RIGHT");
		}

		// The opposite edge, whose constraints are cleared so only the chosen side anchors the
		// views.
		int otherSide = (side == ConstraintSet.LEFT) ? ConstraintSet.RIGHT : ConstraintSet.LEFT;
		
		ConstraintLayout parentConstraintLayout = (ConstraintLayout)viewHolder.itemView;				
		ConstraintSet constraintSet = new ConstraintSet();
		constraintSet.clone(parentConstraintLayout);
		
		constraintSet.connect(viewHolder.headingView.getId(), side, ConstraintSet.PARENT_ID, side);
		constraintSet.connect(viewHolder.messageView.getId(), side, ConstraintSet.PARENT_ID, side);
		constraintSet.connect(viewHolder.annotationView.getId(), side, ConstraintSet.PARENT_ID, side);
		
		constraintSet.clear(viewHolder.headingView.getId(), otherSide);
		constraintSet.clear(viewHolder.messageView.getId(), otherSide);
		constraintSet.clear(viewHolder.annotationView.getId(), otherSide);
		
		if (side == ConstraintSet.LEFT) {
			constraintSet.connect(viewHolder.chatAttachmentCountView.getId(), side, ConstraintSet.PARENT_ID, side);										
			constraintSet.connect(viewHolder.chatAttachmentsView.getId(), side, viewHolder.chatAttachmentCountView.getId(), otherSide);				
			constraintSet.setMargin(viewHolder.chatAttachmentsView.getId(), side, 4);
			constraintSet.setMargin(viewHolder.chatAttachmentCountView.getId(), otherSide, 0);
			constraintSet.clear(viewHolder.chatAttachmentCountView.getId(), otherSide);
			constraintSet.clear(viewHolder.chatAttachmentsView.getId(), otherSide);
			constraintSet.setHorizontalBias(viewHolder.chatAttachmentsView.getId(), 0.5f);  //Center it
		} else {
			constraintSet.connect(viewHolder.chatAttachmentsView.getId(), side, ConstraintSet.PARENT_ID, side);										
			constraintSet.connect(viewHolder.chatAttachmentCountView.getId(), side, viewHolder.chatAttachmentsView.getId(), otherSide);				
			constraintSet.setMargin(viewHolder.chatAttachmentCountView.getId(), side, 4);
			constraintSet.setMargin(viewHolder.chatAttachmentsView.getId(), otherSide, 0);
			constraintSet.clear(viewHolder.chatAttachmentsView.getId(), otherSide);
			constraintSet.clear(viewHolder.chatAttachmentCountView.getId(), otherSide);
			constraintSet.setHorizontalBias(viewHolder.chatAttachmentsView.getId(), 1.0f);  //Skew it right
		}
		
		constraintSet.applyTo(parentConstraintLayout);
	}

	/**
	 * Picks the bubble color by state: received first, then undelivered sent, else delivered sent.
	 * Clearing the selected state keeps a reused row from showing as selected.
	 */
	private void formatChatItemAsNormal(ChatItemViewHolder holder, ChatMessage message) {

		int bubbleColor;

		if (ChatUtil.isReceivedMessage(message)) {
			bubbleColor = ColorHelper.getReceivedChatBackgroundColor();
		} else if (ChatUtil.isUndeliveredMessage(message)) {
			bubbleColor = ColorHelper.getSentChatUndeliveredBackgroundColor();
		} else {
			bubbleColor = ColorHelper.getSentChatBackgroundColor();
		}

		holder.messageView.setBubbleColor(bubbleColor);
		holder.itemView.setSelected(false);

	}

	/**
	 * Only received messages without a read date qualify; sent messages are never marked from
	 * here.
	 */
	private boolean shouldMarkMessageAsRead(ChatMessage message, boolean isReceivedMessage) {
		return isReceivedMessage && message.getDateReadByRecipient() == null;
	}

	private void updateMessageAsReadAsync(ChatMessage chatMessage) {

		// Only the ID and date are passed into the async transaction, which reloads the message in
		// its own Realm, since Realm objects are bound to the thread that loaded them.
		long messageUniqueID = chatMessage.getUniqueID();
		if (App.LogToConsole) { Log.d(TAG, "updateMessageAsReadAsync(): messageUniqueID = " + messageUniqueID + ChatUtil.substringOfMessageIfInMMTEST(chatMessage)); }

		// The local Realm instance is closed by try-with-resources once the async transaction has
		// been started.
		try (Realm realm = Realm.getDefaultInstance()) {

			//Set the DateReadByRecipient annotation
			Date dateRead = new Date();

			realm.executeTransactionAsync(new Realm.Transaction() {

				@Override
				public void execute(Realm realm) {
					ChatMessage message = ChatUtil.getMessageByID(messageUniqueID, realm);
					if (App.UseVerboseChatLogging && App.LogToConsole) {
						Log.d(TAG, "updateMessageAsReadAsync(): Updating DateReadByRecipient & SessionToken in messageUniqueID " + message.getUniqueID());
					}
					message.setDateReadByRecipient(dateRead);
					// The current session token is stored with the read date.
					message.setSessionToken(App.getSessionToken());
				 }
			}, new Realm.Transaction.OnSuccess() {

				// Called after the async transaction commits, to flag that a chat sync is needed.
				@Override
				public void onSuccess() {
					//Signal that a chat sync is needed
					ChatUtil.chatSyncNeeded();
				}
			});

		}
	}

	//Logs views that could not be recycled
	@Override
	public boolean onFailedToRecycleView(ChatItemViewHolder holder) {
		// Only adds logging; the decision is left to the base class.
		if (App.UseVerboseLayoutLogging && App.LogToConsole) { Log.w(TAG, "onFailedToRecycleView(): Warning - failed to recycle holder: " + holder.getClass().getSimpleName()); }
		return super.onFailedToRecycleView(holder);
	}
		
	@Override
	public void onViewRecycled(ChatItemViewHolder holder) {
		// Clears every optional part so the next bind starts from an empty row; detaching the
		// attachments adapter drops this message's child adapter.
		super.onViewRecycled(holder);
		
		if (App.UseVerboseLayoutLogging && App.LogToConsole) {
			int layoutPosition = holder.getLayoutPosition();
			int adapterPosition = holder.getAdapterPosition();
			Log.d(TAG, "onViewRecycled(): viewHolder class = " + holder.getClass().getSimpleName() + ", layoutPosition=" + layoutPosition + ", adapterPosition=" + adapterPosition);
		}	
		
		holder.headingView.setVisibility(View.GONE);
		holder.headingView.setText(null);
		holder.messageView.setVisibility(View.GONE);
        holder.messageView.setText(null);
		holder.chatAttachmentCountView.setVisibility(View.GONE);
		holder.chatAttachmentCountView.setText(null);
		holder.chatAttachmentsView.setVisibility(View.GONE);
        holder.chatAttachmentsView.setAdapter(null);
		holder.annotationView.setVisibility(View.GONE);
        holder.annotationView.setText(null);
		
	}

	/**
	 * Visits only the rows now attached to the RecyclerView, clearing listeners on each attachment
	 * adapter and detaching it. Needs the adapter to still be attached, since _recyclerView is
	 * read without a check.
	 */
	public void clearListenersAndAdapters() {
	
		for (int index = 0; index < _recyclerView.getChildCount(); ++index) {
			
			View view = _recyclerView.getChildAt(index);
			ChatItemViewHolder viewHolder = (ChatItemViewHolder)_recyclerView.getChildViewHolder(view);

			if (viewHolder.chatAttachmentsView != null) {

				ChatAttachmentRecyclerViewAdapter chatAttachmentRecyclerViewAdapter = (ChatAttachmentRecyclerViewAdapter)viewHolder.chatAttachmentsView.getAdapter();
				if (chatAttachmentRecyclerViewAdapter != null) {

					chatAttachmentRecyclerViewAdapter.clearListeners();
					viewHolder.chatAttachmentsView.setAdapter(null);

				}

			}

		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// _realm is only assigned in the constructor and nulled here.
			_realm = null;
		} finally {
			super.finalize();
		}
	}


	/**
	 * Looks up each part of a chat_history_row by id once, when the holder is created; messageView
	 * is the bubble view that takes hooks, width and bubble color.
	 */
	static class ChatItemViewHolder extends RecyclerView.ViewHolder {
		
		final TextView headingView;
		final ChatBubbleTextView messageView;
		final TextView chatAttachmentCountView;
		final RecyclerView chatAttachmentsView;
		final TextView annotationView;

		ChatItemViewHolder(View view) {
			super(view);		
			
			headingView = (TextView)view.findViewById(R.id.ChatHistoryRow_Heading);
			messageView = (ChatBubbleTextView)view.findViewById(R.id.ChatHistoryRow_Message);
			chatAttachmentCountView = (TextView)view.findViewById(R.id.ChatHistoryRow_ChatAttachmentCount);
			chatAttachmentsView = (RecyclerView)view.findViewById(R.id.ChatHistoryRow_ChatAttachments);			
			annotationView = (TextView)view.findViewById(R.id.ChatHistoryRow_Annotation);					
		}

	}

}
