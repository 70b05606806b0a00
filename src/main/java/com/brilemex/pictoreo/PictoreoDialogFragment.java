/*
 * Builds a frameless dialog with a title, a message, an optional link and an optional confirmation
 * button, using the same layout and argument keys as the checkbox dialog. Texts travel in the
 * arguments bundle from newInstance to onCreateView, and the button only dismisses.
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
import android.widget.TextView;

public class PictoreoDialogFragment extends DialogFragment {
  public static PictoreoDialogFragment newInstance(
      Context context, int titleRes, int msgRes, int confirmationRes) {
    // Resolves the string resources and delegates with no URL.
    return newInstance(context.getString(titleRes),
        context.getString(msgRes), context.getString(confirmationRes));
  }

  public static PictoreoDialogFragment newInstance(String title, String msg,
      String confirmationText) {
    return newInstance(title, msg, confirmationText, null);
  }

  /**
   * Only non-null confirmation and URL are stored, so getString returns null for absent ones.
   */
  public static PictoreoDialogFragment newInstance(String title, String msg,
      String confirmationText, String url) {
    PictoreoDialogFragment f = new PictoreoDialogFragment();

    // Supply the texts as arguments.
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("message", msg);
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

    TextView messageView = (TextView) view.findViewById(R.id.message);

    // Change message if there is a URL passed in
    String messageUrl = getArguments().getString("url");
    String messageText = getArguments().getString("message");

    // A URL turns the message into HTML with an appended anchor labelled by
    // system_message_visit_url, made tappable through LinkMovementMethod; a null URL keeps the
    // message as plain text, so any tags in it show literally.
    if (messageUrl != null) {
      String messageLinkText = getString(R.string.system_message_visit_url, messageUrl);
      String messageHtml = "<a href=\"" + messageUrl + "\">" + messageLinkText + "</a>";
      messageText += "\n\n\n" + messageHtml;
      messageView.setSingleLine(false);
      messageView.setText(Html.fromHtml(messageText), TextView.BufferType.SPANNABLE);
      messageView.setClickable(true);
      messageView.setMovementMethod(LinkMovementMethod.getInstance());
    } else {
      messageView.setText(messageText);
    }

    String confirmationText = getArguments().getString("confirmation");
    TextView confirmationView = (TextView) view.findViewById(R.id.confirmation);
    // The button just dismisses; no result is reported to anyone.
    if (confirmationText != null) {
      confirmationView.setText(confirmationText);
      confirmationView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismiss();
        }
      });
    } else {
      // Without a button the dialog is made non-cancelable, so back and outside taps leave it open
      // until code dismisses it.
      confirmationView.setVisibility(View.GONE);
      setCancelable(false);
    }

    return view;
  }
}
