/*
 * Lets the user search other users by name and shows server suggestions while the search field is
 * empty. An input filter strips anything but letters and digits. Each edit cancels and reschedules
 * one delayed search on the main looper, so only the text left after a second of quiet is sent,
 * and answers for older queries are dropped. The clear icon on the right of the field empties it,
 * which brings the suggestions back. View updates triggered by network answers first check
 * isAdded, because those answers can arrive after the fragment is detached.
 */
package com.brilemex.pictoreo;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilemex.pictoreo.proto.Network.Response;
import com.brilemex.pictoreo.proto.Network.SearchUsersRequest;
import com.brilemex.pictoreo.proto.Network.User;

import java.util.Collections;
import java.util.List;

public class SearchFriendsFragment extends ListFragment {
  
  private static final String TAG = "SearchFriendsFragment";
  /**
   * Debounce window: a search is sent only after the text has stayed unchanged for this long.
   */
  private static final int SEARCH_USERS_DELAY_MS = 1000;
  
  private View mListContainerView;
  private TextView mListTitleView;
  private TextView mEmptyListView;
  private View mLoadingView;
  private EditText mSearchEditText;
  private UserAdapter mAdapter;
  /**
   * Starts as an empty list so showSuggestions works before any answer; only a successful
   * suggestions response replaces it.
   */
  private List<User> mSuggestedUsers;

  /**
   * Latest non-empty search text, or null when the field is empty; both the delayed runnable and
   * the stale-answer check read it.
   */
  private String mCurrentQuery;
  private Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * Reads mCurrentQuery when it runs rather than when it is posted, so a rescheduled runnable
   * always sends the latest text.
   */
  private Runnable mSearchUsersRunnable = new Runnable() {
    @Override
    public void run() {
      searchPictoreoUsers(mCurrentQuery);
    }
  };

  public SearchFriendsFragment() {
    mSuggestedUsers = Collections.emptyList();
  }
  
  /**
   * Does nothing when the fragment has no activity or the field does not exist yet.
   */
  private void hideKeyboard() {
    Context activity = getActivity();
    if (activity != null && mSearchEditText != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(
          Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
    }
  }
  
  @Override public void onPause() {
    super.onPause();
    
    // No request fires while the fragment is paused; typing after resume schedules a new one.
    mHandler.removeCallbacks(mSearchUsersRunnable);
  }
  
  @Override 
  public void onActivityCreated(Bundle icicle) {
    super.onActivityCreated(icicle);
    
    final FrameLayout emptyLayout = new FrameLayout(getActivity());
    // Invisible footer that pads the end of the list.
    emptyLayout.setLayoutParams(new AbsListView.LayoutParams(
        AbsListView.LayoutParams.FILL_PARENT,
        200));
    emptyLayout.setVisibility(View.INVISIBLE);
    // With footer dividers off, the padding row shows no separator line.
    getListView().setFooterDividersEnabled(false);
    getListView().addFooterView(emptyLayout);

    mAdapter = new UserAdapter(getActivity());
    setListAdapter(mAdapter);
    // Suggestions are requested once here; the list container stays invisible until a non-empty
    // list arrives.
    refreshSuggestions();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.search_friends_fragment, container, false);
    mSearchEditText = (EditText) v.findViewById(R.id.search);
    
    InputFilter filter = new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end,
          Spanned dest, int dstart, int dend) {
        // Stays null while every character is allowed, and a null return tells the framework to
        // accept the input unchanged.
        SpannableStringBuilder modification = null;
        // Position in the copy of the next source character, i.e. the number of characters kept so
        // far. For "a-b": 'a' makes it 1; '-' creates the copy "a-b" and deletes index 1, leaving
        // "ab"; 'b' makes it 2; the filter returns "ab".
        int modoff = 0;
        for (int i = start; i < end; i++) {
          char c = source.charAt(i);
          if (isAllowed(c)) {
            modoff++;
          } else {
            if (modification == null) {
              modification = new SpannableStringBuilder(source, start, end);
              modoff = i - start;
            }
            modification.delete(modoff, modoff + 1);
          }
        }
        return modification;
      }
      
      private boolean isAllowed(char c) {
        // Accepts letters and digits from any script, not only ASCII.
        return Character.isLetterOrDigit(c);
      }
    };
    mSearchEditText.setFilters(new InputFilter[] { filter });
    mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          hideKeyboard();
        }
      }
    });
    mSearchEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit cancels the pending search, so typing "a", "ab", "abc" within a second sends
        // only "abc", one second after the last key.
        mHandler.removeCallbacks(mSearchUsersRunnable);

        if (s == null || s.length() == 0) {
          // Remove the drawable and show suggested users.
          mSearchEditText.setCompoundDrawablesWithIntrinsicBounds(
              R.drawable.ic_search, 0, 0, 0);
          // With the query null, any answer still in flight fails the equality check in
          // searchPictoreoUsers and is dropped.
          mCurrentQuery = null;
          showSuggestions();
        } else {
          // The clear icon sits in the right drawable slot, which is the one
          // OnDrawableTouchListener hit-tests.
          mSearchEditText.setCompoundDrawablesWithIntrinsicBounds(
              R.drawable.ic_search, 0, R.drawable.ic_search_clear, 0);

          mCurrentQuery = s.toString();
          mHandler.postDelayed(mSearchUsersRunnable, SEARCH_USERS_DELAY_MS);
          // Clears the list and shows the spinner at once, a second before the request is sent.
          onFindUserStart();
        }
      }  
      @Override public void beforeTextChanged(CharSequence s, int start, 
          int count, int after) {}
      @Override public void afterTextChanged(Editable s) {}
    });
    mSearchEditText.setOnTouchListener(
      new OnDrawableTouchListener(mSearchEditText) {
        @Override
        public boolean onRightDrawableTouch(MotionEvent event) {
          if (mSearchEditText.getText().length() > 0) {
            // Emptying the text runs the watcher's empty branch, which hides the clear icon and
            // restores the suggestions.
            mSearchEditText.setText("");
            return true;
          }
          // Returning false lets the field handle the touch normally, for example to place the
          // cursor.
          return false;
        }
      }
    );

    mListContainerView = v.findViewById(R.id.list_container);
    mListContainerView.setVisibility(View.INVISIBLE);
    mListTitleView = (TextView) v.findViewById(R.id.list_title);
    mLoadingView = v.findViewById(R.id.loading);
    mEmptyListView = (TextView) v.findViewById(android.R.id.empty);
    return v;
  }
  
  /**
   * Calls onRightDrawableTouch when a press lands near the right edge, where the right compound
   * drawable is drawn; every other touch is left unhandled.
   */
  private abstract class OnDrawableTouchListener implements View.OnTouchListener {
    private TextView mTextView;
    // Adjust for thumb fuzziness.
    private static final int FUZZ = 8;

    public OnDrawableTouchListener(TextView textView) {
        super();
        this.mTextView = textView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      boolean handled = false;
      // Only the initial press is tested; moves and releases are never consumed here.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        Drawable[] compoundDrawables = mTextView.getCompoundDrawables();
        if (compoundDrawables != null) {
          int touchX = (int) event.getX();
          // Index 2 is the right drawable in TextView's left, top, right, bottom order.
          Drawable rightDrawable = compoundDrawables[2];
          if (rightDrawable != null) {
            int padding = mTextView.getCompoundPaddingRight();
            int drawableWidth = rightDrawable.getBounds().width();
            // The zone is measured from the view's right edge. With width 400, drawable width 48
            // and right compound padding 60, it spans 48 + 60 + 8 = 116 pixels, so x from 284 to
            // the edge.
            if (touchX >= (v.getWidth() - (drawableWidth + padding + FUZZ))) {
              handled = onRightDrawableTouch(event);
            }
          }
        }
      }  
      return handled;
    }

    public abstract boolean onRightDrawableTouch(MotionEvent event);
  }
  
  /**
   * Runs from the field's text watcher while the view exists, so it does no isAdded check.
   */
  private void onFindUserStart() {
    mAdapter.clear();
    mLoadingView.setVisibility(View.VISIBLE);
    mEmptyListView.setVisibility(View.INVISIBLE);
    mListTitleView.setVisibility(View.VISIBLE);
    mListTitleView.setText(getString(R.string.found_users));
    mListContainerView.setVisibility(View.VISIBLE);
  }
  
  private void showFoundUsers(List<User> users) {
    // getString and getListView need the fragment attached, and network answers can arrive after
    // it detaches.
    if (isAdded()) {
      mListContainerView.setVisibility(View.VISIBLE);
      mLoadingView.setVisibility(View.GONE);
      // The empty view's text is reset here because showCommunicationError puts its error message
      // in the same view.
      mEmptyListView.setText(getString(R.string.no_users_found));
      mEmptyListView.setVisibility(View.VISIBLE);
      mAdapter.setUsers(users);
      getListView().setSelectionAfterHeaderView();
    }
  }
  
  private void showSuggestions() {
    if (isAdded()) {
      // The list and scroll position are reset before visibility is chosen; with no suggestions
      // the whole container is hidden instead of showing an empty message.
      mAdapter.setUsers(mSuggestedUsers);
      getListView().setSelectionAfterHeaderView();
      if (mSuggestedUsers.size() > 0) {
        mListContainerView.setVisibility(View.VISIBLE);
        mListTitleView.setVisibility(View.VISIBLE);
        mListTitleView.setText(getString(R.string.suggested_users));
        mLoadingView.setVisibility(View.GONE);
        mEmptyListView.setVisibility(View.GONE);
      } else {
        mListContainerView.setVisibility(View.INVISIBLE);
      }
    }
  }
  
  private void showCommunicationError() {
    if (isAdded()) {
      mListContainerView.setVisibility(View.VISIBLE);
      mLoadingView.setVisibility(View.GONE);
      mEmptyListView.setVisibility(View.VISIBLE);
      mEmptyListView.setText(getString(R.string.toast_communication_error));
      // Clearing the adapter leaves only the error message in view.
      mAdapter.clear();
    }
  }
  
  private void refreshSuggestions() {
    Logger.d(TAG, "Requesting suggested useds");
    Network.searchUsers(new Network.ResponseListener() {

      @Override
      public void onResponseReceived(Response response) {
        if (isAdded()) {
          // The list is kept so that it can be shown again each time the search field is emptied.
          mSuggestedUsers = response.getSearchUsers().getUserList();
          showSuggestions();
        }
      }

      @Override
      public void onError(String error) {
        if (isAdded()) {
          // On failure the previous list is shown; at first it is empty, which hides the
          // container.
          showSuggestions();
          Logger.e(TAG, "Error getting suggested users: " + error);
        }
      }

      @Override
      public Context getContext() {
        return getActivity();
      }

      @Override
      public Intent getData() {
        return null;
      }
    }, SearchUsersRequest.SearchType.SUGGESTIONS, null);
  }
  
  private void searchPictoreoUsers(final String query) {
    Network.searchUsers(new Network.ResponseListener() {

      // An answer for a query the field no longer holds is dropped.
      @Override
      public void onResponseReceived(Response response) {
        // A null mCurrentQuery, meaning the field was emptied, also fails this check, so late
        // results never replace the suggestions.
        if (isAdded() && query.equals(mCurrentQuery)) {
          showFoundUsers(response.getSearchUsers().getUserList());
        }
      }

      @Override
      public void onError(String error) {
        if (isAdded() && query.equals(mCurrentQuery)) {
          showCommunicationError();
          Logger.e(TAG, "Error searching pictoreo users: " + error);
        }
      }

      @Override
      public Context getContext() {
        return getActivity();
      }

      @Override
      public Intent getData() {
        return null;
      }
    }, SearchUsersRequest.SearchType.PICTOREO, query);
  }
  
}
