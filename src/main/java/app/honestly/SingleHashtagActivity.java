/*
 * Shows a news feed for one hashtag, with list type, hashtag id and title read from the launching
 * intent. A missing list type, read as -1, finishes the activity before any setup. Otherwise it
 * sets up the feed adapter, the recycler view, a load-more offset of 5 and the toolbar. The fab
 * opens AddActivity, passing the hashtag title.
 */
package app.honestly;

import android.content.Intent;
import android.os.Bundle;

import butterknife.OnClick;

import unnamed.Analytics;

public class SingleHashtagActivity extends BaseNewsFeedActivity {
    int listType;
    String hashtagId;
    String hashtagTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews(R.layout.activity_single_hashtag);
        Analytics.logEvent(this, "get_single_hashtag_activity");
        listType = getIntent().getIntExtra("mTypeOfList", -1);
        hashtagId = getIntent().getStringExtra("hashtagId");
        hashtagTitle = getIntent().getStringExtra("title");
        if(listType == -1)
            finish();
        else{
            setAdapter(new MyAdapter(
                    this,
                    null,
                    mSwipeRefreshLayout,
                    listType,
                    hashtagId));
            setupRecyclerView();
            setLoadMoreOffset(5);
            setupToolbar();
        }
    }

    private void setupToolbar() {
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without a title extra, the action bar keeps its default title.
        if (hashtagTitle != null)
            getSupportActionBar().setTitle(hashtagTitle);
    }

    @OnClick(R.id.fab)
    public void fabClick(){
        // When listType is -999, the fab does nothing.
        if(listType != -999) {
            Analytics.logEvent(this, "write_post");
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putString("hashtag", hashtagTitle);
            intent.putExtras(b);
            intent.setClass(this, AddActivity.class);

            startActivityForResult(intent, 888);
        }
    }
}
