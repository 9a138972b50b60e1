/*
 * Fills a RecyclerView with a mixed list of ConversationModel and AccountModel items, each row
 * showing an avatar, a name, an optional username and a send control in one of three states: send
 * icon, spinner or "sent" text. A tap on the send icon marks the item's ids as sending and passes
 * the item to the ShareAdapterOnClickListener; the owner later calls notifyMessageSent, which
 * moves those ids to sent and redraws. Row state is read from four id lists, one pair keyed by
 * conference refId and one by account id, so a person reached through a one-to-one conversation
 * and through an account row shares one state. The current user's id is skipped in conversation
 * participants, and redraws from setCurrentUser and notifyMessageSent are posted to the main
 * looper of the context.
 */
package com.melritec.kuende.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melritec.kuende.R;
import com.melritec.kuende.data.AccountModel;
import com.melritec.kuende.data.ConversationModel;
import com.melritec.kuende.data.UserModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows conversations, conferences or accounts to share with in a RecyclerView.
 */
public class ShareActivityAdapter extends RecyclerView.Adapter<ShareActivityAdapter.ShareActivityViewHolder> {

    public static final String TAG = "ShareActivityAdapter";

    private Context mContext;
    /**
     * Only ConversationModel and AccountModel items are bound; the list object is held as given,
     * not copied.
     */
    private List<Object> mData;
    private ShareAdapterOnClickListener mClickListener;
    /**
     * Until set, non-conference conversation rows are left unbound, since onBindViewHolder returns
     * before filling them.
     */
    private UserModel mCurrentUser = null;

    // Ids of accounts and conferences currently being sent to or already sent to.
    private List<String> sendingAccountsIds;
    private List<String> sendingConferencesIds;
    private List<String> sentAccountsIds;
    private List<String> sentConferencesIds;

    public ShareActivityAdapter(Context context, ShareAdapterOnClickListener clicks) {
        this.mContext = context;
        this.mClickListener = clicks;
        // Each list is wrapped by Collections.synchronizedList, so single add, remove and contains
        // calls are atomic even when notifyMessageSent runs off the main thread.
        this.sendingAccountsIds = Collections.synchronizedList(new ArrayList<String>());
        this.sendingConferencesIds = Collections.synchronizedList(new ArrayList<String>());
        this.sentAccountsIds = Collections.synchronizedList(new ArrayList<String>());
        this.sentConferencesIds = Collections.synchronizedList(new ArrayList<String>());
    }

    public void setCurrentUser(UserModel user) {
        mCurrentUser = user;
        // With no data yet there is nothing to redraw; the user is still stored for the first
        // bind.
        if (this.mData != null) {
            // Update the List.
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    public interface ShareAdapterOnClickListener {
        void onClick(Object item);
    }

    /**
     * Should be called from the activity when the message is sent.
     * We would remove the object from sending and move to sent section.
     *
     * @param item the conversation or account we tried sending to.
     */
    public void notifyMessageSent(Object item) {
        // Ids are chosen exactly as in the holder's onClick, so every id marked sending there is
        // moved here. For a group conversation whose people are [current user, A, B], the ids of A
        // and B move and the current user's is skipped.
        if (item instanceof ConversationModel) {
            ConversationModel conversationModel = (ConversationModel) item;
            if (conversationModel.isConference()) {
                // remove drops only the first matching id and add appends even if the id is
                // already present, so an id marked sending twice stays sending until it is
                // notified twice.
                sendingConferencesIds.remove(conversationModel.getRefId());
                sentConferencesIds.add(conversationModel.getRefId());
            } else {
                List<AccountModel> people = conversationModel.getPeople();
                for (AccountModel model : people) {
                    if (model.getId() == null || model.getId().equals(mCurrentUser.getRefId())) {
                        continue;
                    }
                    sendingAccountsIds.remove(model.getId());
                    sentAccountsIds.add(model.getId());
                }
            }
        } else if (item instanceof AccountModel) {
            AccountModel accountModel = (AccountModel) item;
            sendingAccountsIds.remove(accountModel.getId());
            sentAccountsIds.add(accountModel.getId());
        }
        // REDRAW
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public ShareActivityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Every item type uses the same row layout; the binding decides which parts show.
        int layoutIdForListItem = R.layout.model_history_delegate;
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(layoutIdForListItem, parent, false);
        return new ShareActivityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ShareActivityViewHolder holder, int position) {
        Object item = mData.get(position);
        if (item instanceof ConversationModel) {
            ConversationModel conversationModel = (ConversationModel) item;
            if (conversationModel.isConference()) {
                holder.mName.setText(conversationModel.getTitle());
                // The member count comes from getPeople().size(), current user included; the
                // plural resource picks the wording for that count.
                holder.mUsername.setText(mContext.getResources().getQuantityString(R.plurals.members, conversationModel.getPeople().size(), conversationModel.getPeople().size()));
                holder.mUsernameContainer.setVisibility(View.VISIBLE);
                holder.mUsernameLabel.setVisibility(View.GONE);
                // check which UI to show (Send, Progress Bar, Sent)
                if (sendingConferencesIds.contains(conversationModel.getRefId())) {
                    holder.mSendIcon.setVisibility(View.INVISIBLE);
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    holder.mSentText.setVisibility(View.INVISIBLE);
                } else if (sentConferencesIds.contains(conversationModel.getRefId())) {
                    holder.mSendIcon.setVisibility(View.INVISIBLE);
                    holder.mProgressBar.setVisibility(View.INVISIBLE);
                    holder.mSentText.setVisibility(View.VISIBLE);
                } else {
                    holder.mSendIcon.setVisibility(View.VISIBLE);
                    holder.mProgressBar.setVisibility(View.INVISIBLE);
                    holder.mSentText.setVisibility(View.INVISIBLE);
                }
                try {
                    // The image is loaded as a bitmap, center-cropped to 256 by 256, then wrapped
                    // in a circular RoundedBitmapDrawable in setResource; the placeholder shows
                    // while loading and on a failed load.
                    Glide.with(mContext)
                        .load(conversationModel.getImageUrl())
                        .asBitmap()
                        .placeholder(R.drawable.conferences_placeholder_round)
                        .error(R.drawable.conferences_placeholder_round)
                        .centerCrop()
                        .override(256, 256)
                        .into(new BitmapImageViewTarget(holder.mAvatar) {
                                  @Override
                                  protected void setResource(Bitmap resource) {
                                      RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                                      circularBitmapDrawable.setCircular(true);
                                      holder.mAvatar.setImageDrawable(circularBitmapDrawable);
                                  }
                              }
                        );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // Show the participants other than the current user.
                List<AccountModel> people = conversationModel.getPeople();
                // Every participant other than the current user overwrites the same row's name,
                // username, state and avatar, so the row ends up showing the last one in
                // getPeople. For people [current user, A] the row shows A.
                for (AccountModel model : people) {
                    // Returning here leaves the row with whatever a recycled holder showed before.
                    if (mCurrentUser == null) {
                        return;
                    }
                    if (model.getId() == null || model.getId().equals(mCurrentUser.getRefId())) {
                        continue;
                    }
                    holder.mName.setText(model.getName());
                    // The username line is hidden when it would repeat the name; a null username
                    // is shown as empty text.
                    if (model.getName() != null && model.getName().equals(model.getUsername())) {
                        holder.mUsernameContainer.setVisibility(View.GONE);
                    }
                    else {
                        String username;
                        if (model.getUsername() != null) {
                            username = model.getUsername();
                        } else {
                            username = "";
                        }
                        holder.mUsername.setText(username);
                        holder.mUsernameContainer.setVisibility(View.VISIBLE);
                        holder.mUsernameLabel.setVisibility(View.VISIBLE);
                    }

                    // check which UI to show (Send, Progress Bar, Sent)
                    if (sendingAccountsIds.contains(model.getId())) {
                        holder.mSendIcon.setVisibility(View.INVISIBLE);
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mSentText.setVisibility(View.INVISIBLE);
                    } else if (sentAccountsIds.contains(model.getId())) {
                        holder.mSendIcon.setVisibility(View.INVISIBLE);
                        holder.mProgressBar.setVisibility(View.INVISIBLE);
                        holder.mSentText.setVisibility(View.VISIBLE);
                    } else {
                        holder.mSendIcon.setVisibility(View.VISIBLE);
                        holder.mProgressBar.setVisibility(View.INVISIBLE);
                        holder.mSentText.setVisibility(View.INVISIBLE);
                    }
                    try {
                        Glide.with(mContext)
                             .load(model.getImageUrl())
                             .asBitmap()
                             .centerCrop()
                             .placeholder(R.drawable.fallback_profile_round)
                             .error(R.drawable.fallback_profile_round)
                             .override(256, 256)
                             .into(new BitmapImageViewTarget(holder.mAvatar) {
                                       @Override
                                       protected void setResource(Bitmap resource) {
                                           RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                                           circularBitmapDrawable.setCircular(true);
                                           holder.mAvatar.setImageDrawable(circularBitmapDrawable);
                                       }
                                   }
                             );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // A separate if rather than else-if is enough, since an item is never both model types.
        if (item instanceof AccountModel) {
            AccountModel model = (AccountModel) item;

            holder.mName.setText(model.getName());
            // Same hide-when-equal rule as the conversation rows, but here getName must be
            // non-null and getUsername is shown as is.
            if (model.getName().equals(model.getUsername())) {
                holder.mUsernameContainer.setVisibility(View.GONE);
            } else {
                holder.mUsername.setText(model.getUsername());
                holder.mUsernameContainer.setVisibility(View.VISIBLE);
                holder.mUsernameLabel.setVisibility(View.VISIBLE);
            }

            // check which UI to show (Send, Progress Bar, Sent)
            if (sendingAccountsIds.contains(model.getId())) {
                holder.mSendIcon.setVisibility(View.INVISIBLE);
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mSentText.setVisibility(View.INVISIBLE);
            } else if (sentAccountsIds.contains(model.getId())) {
                holder.mSendIcon.setVisibility(View.INVISIBLE);
                holder.mProgressBar.setVisibility(View.INVISIBLE);
                holder.mSentText.setVisibility(View.VISIBLE);
            } else {
                holder.mSendIcon.setVisibility(View.VISIBLE);
                holder.mProgressBar.setVisibility(View.INVISIBLE);
                holder.mSentText.setVisibility(View.INVISIBLE);
            }
            try {
                    Glide.with(mContext)
                        .load(model.getImageUrl())
                        .asBitmap()
                        .placeholder(R.drawable.fallback_profile_round)
                        .error(R.drawable.fallback_profile_round)
                        .centerCrop()
                        .override(256, 256)
                        .into(new BitmapImageViewTarget(holder.mAvatar) {
                                  @Override
                                  protected void setResource(Bitmap resource) {
                                      RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                                      circularBitmapDrawable.setCircular(true);
                                      holder.mAvatar.setImageDrawable(circularBitmapDrawable);
                                  }
                              }
                        );
                } catch (Exception e) {
                    e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // An adapter with no data yet reports zero rows instead of failing on the null list.
        int numItems = 0;
        if (mData != null) {
            numItems = mData.size();
        }
        return (numItems);
    }

    public void setData(List<Object> data) {
        // Replaces the list reference and redraws everything; later addData calls append to this
        // same list object.
        mData = data;
        notifyDataSetChanged();
    }

    public void addData(List<Object> data) {
        if (mData == null) {
            // With no list yet the passed list itself is adopted; otherwise its items are appended
            // into the held list, which changes the list the caller handed over earlier.
            mData = data;
        } else {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public class ShareActivityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        // represents the conversation avatar.
        private ImageView mAvatar;
        // represents conversation name.
        private TextView mName;
        // represents just the username.
        private TextView mUsername;
        private TextView mSendIcon;
        private ProgressBar mProgressBar;
        private TextView mSentText;
        private LinearLayout mUsernameContainer;
        private TextView mUsernameLabel;

        public ShareActivityViewHolder(View itemView) {
            super(itemView);

            // get accurate references to component views from underlying row layout.
            mAvatar = itemView.findViewById(R.id.model_avatar_iv);
            mName = itemView.findViewById(R.id.model_name_tv);
            mUsername = itemView.findViewById(R.id.model_username_tv);
            mSendIcon = itemView.findViewById(R.id.model_send_icon_tv);
            mProgressBar = itemView.findViewById(R.id.model_progress_bar);
            mSentText = itemView.findViewById(R.id.model_sent_tv);
            mUsernameContainer = itemView.findViewById(R.id.model_username_container);
            mUsernameLabel = itemView.findViewById(R.id.model_username_label);

            // setup UI
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.red), PorterDuff.Mode.MULTIPLY);
            mProgressBar.setVisibility(View.INVISIBLE);
            mSentText.setVisibility(View.INVISIBLE);
            mSendIcon.setVisibility(View.VISIBLE);

            // Only the send icon is clickable, not the whole row.
            mSendIcon.setOnClickListener(this);
        }

        /**
         * This method is called when the user taps the Send TextView.
         *
         * @param v View.
         */
        @Override
        public void onClick(final View v) {
            // Ids are marked as sending before the listener runs, so any redraw during the send
            // already shows the spinner. This holder is switched at once rather than waiting for a
            // rebind.
            // While a data-set change is pending the position is unknown, and the tap is dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            Object item = mData.get(position);

            if (item instanceof ConversationModel) {
                ConversationModel conversationModel = (ConversationModel) item;
                if (conversationModel.isConference()) {
                    sendingConferencesIds.add(conversationModel.getRefId());
                } else {
                    // The same skip of null ids and the current user's id as in notifyMessageSent
                    // keeps the sending and sent lists paired id for id.
                    List<AccountModel> people = conversationModel.getPeople();
                    for (AccountModel model : people) {
                        if (model.getId() == null || model.getId().equals(mCurrentUser.getRefId())) {
                            continue;
                        }
                        sendingAccountsIds.add(model.getId());
                    }
                }
            } else if (item instanceof AccountModel) {
                AccountModel accountModel = (AccountModel) item;
                sendingAccountsIds.add(accountModel.getId());
            }
            // The listener runs after the ids are marked, so anything it triggers sees the item as
            // sending.
            mClickListener.onClick(item);
            mSendIcon.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }
}
