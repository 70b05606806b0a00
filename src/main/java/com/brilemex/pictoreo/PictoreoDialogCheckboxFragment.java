/*
 * Builds a frameless dialog showing a title, a message carried as the label of a checkbox, an
 * optional link and an optional confirmation button. The newInstance overloads store the texts in
 * the arguments bundle, onCreateView reads them back, and pressing the button reports the checkbox
 * state to the OnDismissListener before dismissing.
 */
package com.brilemex.pictoreo;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * General-use dialog fragment for Pictoreo, that allows for displaying title/body/button,
 * but also allows for a checkbox to be displayed as well here.
 */
public class PictoreoDialogCheckboxFragment extends DialogFragment {

  /** Listener for when the user dismisses dialog */
  public interface OnDismissListener {
    public void onDialogDismissed(boolean isChecked);
  }

  /**
   * Set by the host; kept only in this field, not in the arguments, and may be null.
   */
  private OnDismissListener mOnDismissListener;

  public void setOnDismissListener(OnDismissListener listener) {
    mOnDismissListener = listener;
  }

  /**
   * Resolves the three string resources, then builds the dialog with no URL.
   */
  public static PictoreoDialogCheckboxFragment newInstance(
      Context context, int titleRes, int msgRes, int confirmationRes) {
    return newInstance(context.getString(titleRes),
        context.getString(msgRes), context.getString(confirmationRes));
  }

  public static PictoreoDialogCheckboxFragment newInstance(String title, String msg,
      String confirmationText) {
    return newInstance(title, msg, confirmationText, null);
  }

  public static PictoreoDialogCheckboxFragment newInstance(String title, String msg,
      String confirmationText, String url) {
    PictoreoDialogCheckboxFragment f = new PictoreoDialogCheckboxFragment();

    // Supply the texts as arguments.
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("message", msg);
    // A null confirmation leaves the key absent, which onCreateView reads as no button and a
    // non-cancelable dialog.
    if (confirmationText != null) {
      args.putString("confirmation", confirmationText);
    }
    if (url != null) {
      args.putString("url", url);
    }
    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.pictoreo_dialog, container, false);

    TextView titleView = (TextView) view.findViewById(R.id.title);
    titleView.setText(getArguments().getString("title"));

    // The layout's message view is hidden; the message becomes the checkbox label instead.
    view.findViewById(R.id.message).setVisibility(View.GONE);
    final CheckBox checkboxView = (CheckBox) view.findViewById(R.id.checkbox);
    checkboxView.setVisibility(View.VISIBLE);

    // Change message if there is a URL passed in
    String messageUrl = getArguments().getString("url");
    String messageText = getArguments().getString("message");
    // With a URL, the message is followed by an anchor whose text comes from
    // system_message_visit_url, and the whole string is parsed as HTML; LinkMovementMethod makes
    // the link respond to taps. Without one, the message is shown as plain text.
    if (messageUrl != null) {
      String messageLinkText = getString(R.string.system_message_visit_url, messageUrl);
      String messageHtml = "<a href=\"" + messageUrl + "\">" + messageLinkText + "</a>";
      messageText += "\n\n\n" + messageHtml;
      checkboxView.setSingleLine(false);
      checkboxView.setText(Html.fromHtml(messageText), TextView.BufferType.SPANNABLE);
      checkboxView.setClickable(true);
      checkboxView.setMovementMethod(LinkMovementMethod.getInstance());
    } else {
      checkboxView.setText(messageText);
    }

    String confirmationText = getArguments().getString("confirmation");
    TextView confirmationView = (TextView) view.findViewById(R.id.confirmation);
    if (confirmationText != null) {
      confirmationView.setText(confirmationText);
      confirmationView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Reads the checkbox at click time, so the listener gets the state the user left it in.
          if (mOnDismissListener != null) {
            mOnDismissListener.onDialogDismissed(checkboxView.isChecked());
          }
          dismiss();
        }
      });
    } else {
      // With no button and cancelling disabled, back presses and outside taps do not close it;
      // only code can.
      confirmationView.setVisibility(View.GONE);
      setCancelable(false);
    }

    return view;
  }
}
