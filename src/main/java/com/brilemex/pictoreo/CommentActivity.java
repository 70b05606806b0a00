/*
 * Lets the user write a comment, optionally prefilled with an @mention taken from the at_mention
 * extra. Submit returns the text as the media_comment extra with RESULT_OK, and back returns
 * RESULT_CANCELED. Submit counts as enabled only while the trimmed text is at least two characters
 * longer than the prefilled mention; mCanSubmit and mAtMentionSize hold this state. Pressing
 * submit while it is disabled shows a toast instead of finishing.
 */
package com.brilemex.pictoreo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brilemex.pictoreo.impressions.Impressions;
import com.brilemex.pictoreo.impressions.ImpressionsActivity;

public class CommentActivity extends ImpressionsActivity {
  private static final int MIN_COMMENT_SIZE = 2;

  private View mBackButton;
  private View mSubmitButton;
  private EditText mCommentView;

  private boolean mCanSubmit;
  /**
   * Length of the prefilled mention, which doesn't count toward the minimum; 0 when there is none.
   */
  private int mAtMentionSize;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mCanSubmit = false;
    mAtMentionSize = 0;
    setContentView(R.layout.comment_activity);

    setupUiControls();
  }

  private void setupUiControls() {
    mBackButton = findViewById(R.id.back_button);
    mBackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Impressions.recordCounter("B_b_B");
        setResult(RESULT_CANCELED);
        finish();
      }
    });

    mSubmitButton = findViewById(R.id.submit_button);
    mSubmitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Impressions.recordCounter("B_b_S");
        if (!mCanSubmit) {
          Toast.makeText(
              CommentActivity.this,
              getString(R.string.toast_comment_is_too_short,
                  MIN_COMMENT_SIZE),
              Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent();
          intent.putExtra("media_comment",
              mCommentView.getText().toString());
          setResult(RESULT_OK, intent);
          finish();
        }
      }
    });

    mCommentView = ((EditText) findViewById(R.id.comment));
    mCommentView.requestFocus();

    String atMention = getIntent().getStringExtra("at_mention");
    if (atMention == null) {
      atMention = "";
    }
    // A name without a leading @ becomes "@name " and its full length, space included, becomes the
    // prefix. For example, "ann" becomes "@ann " with size 5. An extra that already starts with @
    // is shown as is and sets no prefix.
    if (atMention != null && atMention.length() > 0
        && !atMention.startsWith("@")) {
      atMention = "@" + atMention.trim() + " ";
      mAtMentionSize = atMention.length();
    }
    // The mention is HTML-encoded so its characters show as text inside the blue bold span and
    // aren't read as markup.
    mCommentView.setText(
        Html.fromHtml("<font color=blue ><b>" + TextUtils.htmlEncode(atMention) + "</b></font>"),
        TextView.BufferType.SPANNABLE);
    // Puts the cursor after the prefilled mention.
    mCommentView.setSelection(mAtMentionSize);
    // The watcher is added after setText, so the prefill itself doesn't run the check.
    mCommentView.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String currentText = mCommentView.getText().toString();
        // Once the text is shorter than the mention, the mention counts as removed and the prefix
        // is reset to 0 for good, so the minimum drops back to two characters.
        if (currentText.length() < mAtMentionSize) {
          mAtMentionSize = 0;
        }
        // Trimming drops the mention's trailing space. For example, with prefix 5, "@ann " trims
        // to 4, below 7, and "@ann hi" is 7, so it is accepted.
        enableSubmit(currentText.trim().length() >= (mAtMentionSize + MIN_COMMENT_SIZE));
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    // Applies the starting state, false, so the button first shows the disabled background.
    enableSubmit(mCanSubmit);
  }

  private void enableSubmit(boolean state) {
    mCanSubmit = state;

    if (mCanSubmit) {
      mSubmitButton.setBackgroundResource(R.drawable.primary_button);
    } else {
      mSubmitButton.setBackgroundResource(R.drawable.disabled_button);
    }
  }

  @Override
  protected String getTotalImpressionName() {
    return null;
  }

  @Override
  protected String getBackTimeImpressionName() {
    return null;
  }

  @Override
  protected String getBackClickImpressionName() {
    return null;
  }
}
