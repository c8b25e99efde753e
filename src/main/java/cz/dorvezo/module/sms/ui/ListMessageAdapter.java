/*
 * Feeds a conversation list with four kinds of rows: a load-earlier button, date separators,
 * incoming messages and outgoing messages. While the hosting context reports earlier messages, a
 * synthetic button row sits at position 0, so getCount adds one and getItem shifts every index
 * down by one. getItemViewType picks the row kind, createRowViewAndTagHolder inflates the matching
 * layout once and caches its views in a ViewHolder tag, and getView fills that row on each bind.
 * The context must implement both callback interfaces, and taps on the button or on a failed
 * message's icon are forwarded to it.
 */
package cz.dorvezo.module.sms.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.module.sms.data.MessageItem;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.List;

class ListMessageAdapter
  extends ArrayAdapter<MessageItem>
{
  /**
   * Row kind ids; ListView uses them to index its recycling pools, so they must stay within 0 to
   * TOTAL_VIEW_TYPES - 1.
   */
  private static final int VIEW_TYPE_DATE              = 0;
  private static final int VIEW_TYPE_OUTCOME_MESSAGE   = 1;
  private static final int VIEW_TYPE_INCOME_MESSAGE    = 2;
  private static final int VIEW_TYPE_LOAD_EALIER_MESSAGES = 3;
  
  private static final int TOTAL_VIEW_TYPES            = 4;
  
  private final EarlierMessages mEarlierMessages;
  private final OnFailMessage mOnFailMessage;
  
  public ListMessageAdapter(Context context, List<MessageItem> values)
  {
    // ArrayAdapter uses this layout only in its own getView, which is overridden here, so each
    // row's layout comes from createRowViewAndTagHolder instead.
    super(context, R.layout.message_item_outcome, values);
    
    // Both casts use the adapter's context; if it lacks either interface, the ClassCastException
    // is rethrown as IllegalArgumentException naming its class.
    try {
      mEarlierMessages = (EarlierMessages) getContext();
      mOnFailMessage = (OnFailMessage) getContext();
    }
    catch (ClassCastException e) {
      throw new IllegalArgumentException(
          context.getClass().getName() + " must implement " 
              + EarlierMessages.class.getName() + " and " + OnFailMessage.class.getName());
    }

  }
  
  @Override
  public int getViewTypeCount()
  {
    return TOTAL_VIEW_TYPES;
  }
  
  @Override
  public int getItemViewType(int position)
  {
    // This check must agree with the offset in getCount and getItem, or the button row and the
    // data rows would get out of step.
    if (position == 0 && mEarlierMessages.areAvailableEarlierMessages()) {
      return VIEW_TYPE_LOAD_EALIER_MESSAGES;
    }

    // getItem already applies the offset, so with the button shown, position 1 reads stored item
    // 0.
    final MessageItem messageItem = getItem(position);
    final SMS.Message message = messageItem.getMessage();
    
    if (message != null) {
      // Direction is checked first, so an outgoing message whose text matches the date marker
      // still renders as outgoing.
      if (message.getDirection() == SMS.Direction.Outgoing) {
        return VIEW_TYPE_OUTCOME_MESSAGE;
      }
    
      // date separator rows are stored as "datedatedate&<millis>"
      if (!TextUtils.isEmpty(message.getText())) {
        String[] tempDate = message.getText().split("[&]");
        // Splitting "datedatedate&1000" on "&" gives exactly two parts with the marker first; text
        // with a second "&" gives three parts and falls through to incoming, as does a null
        // message.
        if (tempDate.length == 2 && (tempDate[0] + "&").equals("datedatedate&")) {
          return VIEW_TYPE_DATE;
        }
      }
    }

    return VIEW_TYPE_INCOME_MESSAGE;
  }
  
  @Override
  public int getCount()
  {
    // For example, 5 stored items plus the button row give a count of 6.
    return mEarlierMessages.areAvailableEarlierMessages() ? super.getCount() + 1 : super.getCount();
  }
  
  @Override
  public MessageItem  getItem(int position)
  {
    // Position 0 yields null while the button is shown; getView returns before reading an item for
    // that row.
    return mEarlierMessages.areAvailableEarlierMessages() ?
        (position == 0 ? null : super.getItem(position - 1)) : super.getItem(position);
  }

  protected String formatTime(long timeInMilis) 
  {
    return Call.History.Record.getDateLabel(SoftphoneApplication.sInstance, timeInMilis);
  }
  
  @Override
  public View getView(int position, View rowView, ViewGroup parent) 
  {
    final int viewType = getItemViewType(position);
    
    final ViewHolder viewHolder;
    
    // ListView hands back only rows of the same view type, so the tagged holder has this type's
    // views set.
    if (rowView == null) {
      viewHolder = new ViewHolder();
      rowView = createRowViewAndTagHolder(viewHolder, viewType);
    } else {
      viewHolder = (ViewHolder) rowView.getTag();
    }
    
    if (viewType == VIEW_TYPE_LOAD_EALIER_MESSAGES) {
      if (viewHolder.mLoadEarlierButton != null) {
        viewHolder.mLoadEarlierButton.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              mEarlierMessages.onLoadEarlierMessages();
              
            }
          });
      }
      
      return rowView;
    }
    
    final MessageItem messageItem = getItem(position);

    // Cleared before the text check, so a recycled incoming row whose new message has empty text
    // does not keep the previous message's text.
    if (viewType == VIEW_TYPE_INCOME_MESSAGE && viewHolder.mTextIncomeMessage != null) {
      viewHolder.mTextIncomeMessage.setText("");
    }

    if (messageItem != null && messageItem.getMessage() != null && !TextUtils.isEmpty(messageItem.getMessage().getText())) {
      final SMS.Message message = messageItem.getMessage();

      // The number, when present, goes on its own line: text "Hi" with number "123" shows as
      // "Hi\n123".
      String fullMessageText = message.getText() + (messageItem.getNumber() == null ? "" : "\n" + messageItem.getNumber());
      
      switch (getItemViewType(position)) {
        
        case VIEW_TYPE_DATE:
          
          // -1 marks a failed parse; the label is then left as is, so a recycled date row keeps
          // its previous date.
          long sentDate = -1;
          
          try {
            sentDate = Long.parseLong(message.getText().split("[&]")[1]);
          }
          catch (Exception e) {
            e.printStackTrace();
          }

          if (sentDate != -1) {
            viewHolder.mTextTime.setText(formatTime(sentDate));
          }
          return rowView;
        
        case VIEW_TYPE_INCOME_MESSAGE:

          if (viewHolder.mTextIncomeMessage != null) {
            viewHolder.mTextIncomeMessage.setText(fullMessageText);
          }
          return rowView;

        case VIEW_TYPE_OUTCOME_MESSAGE:

          if (viewHolder.mIconSendFail == null || viewHolder.mProgressBar == null || 
              viewHolder.mTextOutcomeMessage == null) {
            return rowView;
          }
          
          // Both indicators are hidden first so that a recycled row does not carry the sending or
          // failed state of another message.
          viewHolder.mIconSendFail.setVisibility(View.GONE);
          viewHolder.mProgressBar.setVisibility(View.GONE);
          
          if (message.getStatus() == SMS.Status.Sending) {
            viewHolder.mProgressBar.setVisibility(View.VISIBLE);
          }
          else if (message.getStatus() == SMS.Status.SendFailed) {
            viewHolder.mIconSendFail.setVisibility(View.VISIBLE);
            
            // Sizes the fail icon as a square, twice the small text size on each side.
            viewHolder.mIconSendFail.getLayoutParams().height = 
                viewHolder.mIconSendFail.getLayoutParams().width = TextUtil.getSmallSize() * 2;
            
            Util.setBackgroundDrawable(viewHolder.mIconSendFail, Assets.Images.badge.asDrawable());
            viewHolder.mIconSendFail.setOnClickListener(new View.OnClickListener()
              {
                @Override
                public void onClick(View v) {
                  // Uses the item captured for this bind, so a tap resends the message this row
                  // currently shows.
                  mOnFailMessage.onResendMessage(messageItem);
                }
              });
            
          }

          viewHolder.mTextOutcomeMessage.setText(fullMessageText);
          return rowView;
      }
    }

    return rowView;
  }

  private View createRowViewAndTagHolder(ViewHolder viewHolder, int viewTyeVal) {

    
    final LayoutInflater inflater = LayoutInflater.from(getContext());
    final View rowView;

    switch (viewTyeVal) {
      
      case VIEW_TYPE_DATE:
        rowView = inflater.inflate(R.layout.message_item_date, null);
        viewHolder.mTextTime = (TextView) rowView.findViewById(R.id.text_time);
        if(ThemeManager.theme != null){
            viewHolder.mTextTime.setTextColor(ThemeManager.theme.colors.mainTextColor);
        }
        break;

      case VIEW_TYPE_OUTCOME_MESSAGE:
        rowView = inflater.inflate(R.layout.message_item_outcome, null);
        viewHolder.mTextOutcomeMessage = (TextView) rowView.findViewById(R.id.message_outcome);
        viewHolder.mIconSendFail = rowView.findViewById(R.id.text_icon_fail);
        viewHolder.mProgressBar = (ProgressBar) rowView.findViewById(R.id.progress_bar);
        break;

      case VIEW_TYPE_INCOME_MESSAGE:
        rowView = inflater.inflate(R.layout.message_item_income, null);
        viewHolder.mTextIncomeMessage = (TextView) rowView.findViewById(R.id.message_income);
        break;

      case VIEW_TYPE_LOAD_EALIER_MESSAGES:
        rowView = inflater.inflate(R.layout.message_item_ealier , null);
        viewHolder.mLoadEarlierButton = rowView.findViewById(R.id.load_earlier);
        break;

      // getItemViewType returns only the four handled values, so this branch just repeats the
      // outgoing layout as a fallback.
      default:
        rowView = inflater.inflate(R.layout.message_item_outcome, null);
        viewHolder.mTextOutcomeMessage = (TextView) rowView.findViewById(R.id.message_outcome);
        viewHolder.mIconSendFail = rowView.findViewById(R.id.text_icon_fail);
        viewHolder.mProgressBar = (ProgressBar) rowView.findViewById(R.id.progress_bar);
        break;
        
    }

    // Text size is applied once when the row is created, not on each rebind.
    TextUtil.applyTextSize(rowView, TextUtil.getSmallSize());
    rowView.setTag(viewHolder);
    return rowView;
  }

  /**
   * Only the fields for its row kind are filled; the rest stay null, which is why getView
   * null-checks them.
   */
  private static class ViewHolder {
    View mLoadEarlierButton;
    TextView mTextTime;
    TextView mTextOutcomeMessage;
    TextView mTextIncomeMessage;
    View mIconSendFail;
    ProgressBar mProgressBar;
  }
  
  /**
   * areAvailableEarlierMessages is consulted on every getCount, getItem and getItemViewType call,
   * so its answer sets the row offset for all of them at once.
   */
  public interface EarlierMessages {
    void onLoadEarlierMessages();
    boolean areAvailableEarlierMessages();
  }
  
  /**
   * Called with the failed item when its fail icon is tapped.
   */
  public interface OnFailMessage {
    void onResendMessage(MessageItem messageItem);
  }
  
}
