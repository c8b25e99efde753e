/*
 * A plain holder with no behavior: each public field refers to one widget of a call row, so code
 * that fills the row can reach it directly. The callId and accountId inherited from ViewCall tie
 * the row to its call, and all fields stay null until whoever creates the row assigns them.
 */
package cz.dorvezo.module.dial.ui;

import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Provide simple text view references for our call views to speed up
 * their population.
 */
class CallViewHolder extends ViewCall
{
    public TextView name;
    public TextView country;
    public TextView account;
    public TextView duration;
    public TextView state;
    public TextView codec;
    public TextView balance;
    public View layoutPhoto;
    public ImageView photo;
    public ImageView secureImage;
    public ImageView stateIcon;
    public ImageView signal;
    public TextView secureText;
    public TextView exchangeKeyText;
    public TextView exchangeKeyVerification;
    public Button verificationButton;
    public View secureLayout;
    public CheckedTextView recording;
    public View record;
    public View dtmfLayout;
    public TextView dtmfText;
    public View dtmfXButton;
    public View moreCallsIndicator;
}
