/*
 * Lets the user pick one relation from the relation table of the app's content provider and
 * returns it to the caller. A CursorLoader queries _id, name, code and sex. When it finishes, the
 * cursor goes to an adapter whose rows are plain TextViews showing the name. Each row is tagged
 * with a Relation built from its cursor row. Tapping a row reads that tag and finishes with
 * RESULT_OK, passing the Relation as the "data" extra that RelativeAddActivity reads in
 * onActivityResult.
 */
package com.sydanix.mobilehealth.ui.user.relative;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Relation;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 关系选择界面
 *
 */
public class ChooseRelationActivity extends BaseActivity {
    private ListView mListView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_relation);
        setTitle(R.string.title_choose_relation);
        initView();
    }

    private void initView() {
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Relation relation = (Relation) view.getTag();
                Intent intent = new Intent();
                intent.putExtra("data",relation);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        // restartLoader discards any earlier loader with this id, so every onCreate runs a fresh
        // query.
        getSupportLoaderManager().restartLoader(RelationDataLoaderListener.ITEM_LOAD_DATA, null, new RelationDataLoaderListener());
    }

    /**
     * The rows are TextViews built by newView, which lets bindView cast the recycled view directly
     * to a TextView.
     */
    private class RelationAdapter extends CursorAdapter{

        public RelationAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The column indexes follow the projection order (0 _id, 1 name, 2 code, 3 sex), so
            // changing the projection means changing these indexes too.
            String name = cursor.getString(1);
            String code = cursor.getString(2);
            int sex = cursor.getInt(3);
            Relation relation = new Relation();
            relation.setCode(code);
            relation.setName(name);
            relation.setSex(sex);

            // onItemClick reads this tag instead of the cursor. Recycled rows are rebound, so the
            // tag always matches the name shown.
            view.setTag(relation);
            TextView relationTv = (TextView)view;
            relationTv.setText(name);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            TextView view = new TextView(ChooseRelationActivity.this);
            // Each row fills the list width and uses 20 px padding and 16 sp text.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
            view.setPadding(20, 20, 20, 20);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            return view;
        }
    }


    private class RelationDataLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * This is the only id onCreateLoader handles; any other id gets null and no loader.
         */
        public static final int ITEM_LOAD_DATA = 14;
        private final Uri uri = AppDatas.CONTENT_RELATION;
        private String[] projection = {"_id", "name", "code", "sex"};
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (ITEM_LOAD_DATA == id) {
                return new CursorLoader(ChooseRelationActivity.this, uri, projection, null, null, null);
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // A new adapter is built on every load, so a reloaded cursor replaces the whole list.
            RelationAdapter adapter = new RelationAdapter(ChooseRelationActivity.this,cursor);
            mListView.setAdapter(adapter);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

    }

	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ChooseRelationActivity"); 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ChooseRelationActivity"); 
	} 
}
