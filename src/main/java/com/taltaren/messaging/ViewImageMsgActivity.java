/*
 * Shows the image messages of one chain as a full-screen swipeable gallery, with a name and date
 * header, a page counter and buttons to forward, save to the device gallery, set an image as a
 * contact picture or delete its message. onCreate reads the chain ID and starts the connector, and
 * the layout is built only in Render once onServiceConnected fires; Render runs again after each
 * deletion and rebuilds the whole screen. mImgMsgIds is the ordered list that backs the pager, so
 * every page position indexes it, and each button acts on the pager's current item. This activity
 * is itself the Runnable posted to mHandler that fades both panels out after HIDE_PANELS_TIME;
 * taps and page changes reschedule it.
 */
package com.taltaren.messaging;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taltaren.R;
import com.taltaren.connector.Chain;
import com.taltaren.connector.Contact;
import com.taltaren.connector.MsgInfo;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.ui.ConfirmDialog;
import com.taltaren.ui.CutPhotoActivity;
import com.taltaren.ui.GalleryViewPager;
import com.taltaren.ui.ScaleImageView;
import com.taltaren.utils.CT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

public class ViewImageMsgActivity extends AppCompatActivity implements ProviderConnector.ConnectivityListener, Runnable {

    private static final String TAG = "ViewImageMsgActivity";
    /**
     * Request code for SelectContactActivity; its result leads on to the RC_CROP request, which in
     * turn depends on mContactID saved here.
     */
    private static final int RC_CONTACT = 1;
    private static final int RC_CROP = 2;
    /**
     * Must match the code checked in onRequestPermissionsResult.
     */
    private static final int RES_PERMISSIONS_REQUEST_STORAGE_MEDIA = 132;

    /**
     * Delay in milliseconds before run() fades the panels out.
     */
    private static final int HIDE_PANELS_TIME = 5000;

    private boolean mbDarkTheme = false;

    private ProviderConnector mConnector;
    private int mChainID = 0;
    private int mStartMsgID = 0;

    private Chain mChain = null;
    /**
     * Created on the thread that builds the activity, so run() and the panel animations it starts
     * execute on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Image messages of the chain in pager order; replaced on each Render, so a pager position
     * read before a re-render refers to the old list.
     */
    private ArrayList<MsgInfo> mImgMsgIds;

    private GalleryViewPager galleryViewPager;
    private TextView counterTV;
    private TextView dateTV;
    private View controlUpPanel;
    private View controlDownPanel;

    /**
     * Tracks whether the panels are shown (alpha 1) or faded out (alpha 0) so that a tap can
     * toggle between the two states.
     */
    private boolean panelsVisible = true;

    /**
     * Contact chosen in SelectContactActivity, held until the cropped picture comes back with
     * RC_CROP.
     */
    private int mContactID = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is passed as the connectivity listener, so onServiceConnected drives the
        // first Render.
        mConnector = new ProviderConnector(this, this);

        // The theme must be set before any content view exists, and Render calls setContentView
        // only later.
        mbDarkTheme = CT.getCurrentTheme(this)>0?true:false;
        if(mbDarkTheme){
            setTheme(R.style.AppThemeDark);
        }

        Intent intent = getIntent();
        if(intent==null){
            finish();
            return;
        }
        mChainID = intent.getIntExtra("chain_id", 0);
        // A missing chain_id arrives as 0 and ends the activity; message_id may be 0, which means
        // open on the first image.
        if(mChainID<=0){
            finish();
            return;
        }
        mStartMsgID = intent.getIntExtra("message_id", 0);

        // Translucent bars let the content draw beneath the status bar, which is why Render pads
        // the top panel by the status bar height.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        mConnector.Connect();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // May fire before Render has created the panels; run() checks them for null.
        mHandler.postDelayed(this, HIDE_PANELS_TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mConnector.Disconnect();
    }

    @Override
    public void onServiceConnected() {
        Render();
    }

    @Override
    public void onServiceDisconnected() {

    }

    private void Render() {
        // Render can be reached before binding completes, in which case nothing is drawn.
        if(!mConnector.isBinded()){
            return;
        }

        mChain = mConnector.GetChain(mChainID);
        if(mChain==null){
            Log.e(TAG, "Render > Chain ID is not defined");
            finish();
            return;
        }

        mImgMsgIds = mConnector.getImgMsgIDs(mChain.ID);
        if(mImgMsgIds==null || mImgMsgIds.size()<=0){
            Log.e(TAG, "Render > no images in chain");
            finish();
            return;
        }

        // Stays -1 when no message ID was given or it is not among the image messages.
        int startIdx = -1;
        if(mStartMsgID>0){
            for(int i=0; i<mImgMsgIds.size(); i++){
                if(mImgMsgIds.get(i).ID==mStartMsgID){
                    startIdx = i;
                    break;
                }
            }
        }

        setContentView(R.layout.activity_view_msg_images);

        TextView nameTV = (TextView)findViewById(R.id.nameTV);
        Contact contact = null;
        String prefix = "";
        // Only a peer chain looks up a contact; other chains get an "@" prefix. The name comes
        // from the chain name first, then the contact name, then the UUID.
        if(mChain.isPeer()){
            contact = mConnector.GetNumberContact(mChain.UUID);
        }else{
            prefix = "@";
        }
        if(mChain.Name!=null && mChain.Name.length()>0){
            nameTV.setText(prefix + mChain.Name);
        }else
        if(contact!=null && contact.Name!=null){
            nameTV.setText(prefix + contact.Name);
        }
        else{
            nameTV.setText(prefix + mChain.UUID);
        }
        dateTV = (TextView)findViewById(R.id.dateTV);

        controlUpPanel = findViewById(R.id.upPanel);
        // The status bar height is clamped to 24–64 dp. With density 2.0 the range is 48–128 px,
        // so a reported 20 px becomes 48 px and 150 px becomes 128 px.
        int statusHeight = CT.getStatusBarHeight(this);
        float minHeight = 24.0f * Resources.getSystem().getDisplayMetrics().density;
        float maxHeight = 64.0f * Resources.getSystem().getDisplayMetrics().density;
        if(statusHeight<minHeight){
            statusHeight = (int)minHeight;
        }
        if(statusHeight>maxHeight){
            statusHeight = (int)maxHeight;
        }
        controlUpPanel.setPadding(controlUpPanel.getPaddingLeft(),
                controlUpPanel.getPaddingTop() + statusHeight,
                        controlUpPanel.getPaddingRight(),
                controlUpPanel.getPaddingBottom());

        controlDownPanel = findViewById(R.id.downPanel);
        counterTV = (TextView)findViewById(R.id.countTV);
        GalleryViewPager vp = (GalleryViewPager) findViewById(R.id.viewpager);
        galleryViewPager = vp;
        // The anonymous adapter overrides onTapped to toggle the panels. Showing them restarts the
        // hide timer, and hiding them cancels the pending timer.
        vp.setAdapter(new GalleryFsAdapter() {
            @Override
            public boolean onTapped() {
                if(!panelsVisible) {
                    panelsVisible = true;
                    controlUpPanel.animate().alpha(1.0f);
                    controlDownPanel.animate().alpha(1.0f);
                    mHandler.removeCallbacks(ViewImageMsgActivity.this);
                    mHandler.postDelayed(ViewImageMsgActivity.this, HIDE_PANELS_TIME);
                }else {
                    panelsVisible = false;
                    controlUpPanel.animate().alpha(0.0f);
                    controlDownPanel.animate().alpha(0.0f);
                    mHandler.removeCallbacks(ViewImageMsgActivity.this);
                }
                return false;
            }
        });
        vp.setOffscreenPageLimit(3);    // preload surrounding images
        // Both -1 (not found) and 0 map to index 0, the pager's default page, so only a positive
        // index needs setCurrentItem. The counter then shows 1-based numbering, e.g. index 2 of 5
        // images gives "3/5".
        if(startIdx>0){
            vp.setCurrentItem(startIdx);
        }else{
            startIdx = 0;
        }
        counterTV.setText(String.valueOf(startIdx + 1) + "/" + String.valueOf(mImgMsgIds.size()));
        showTime(startIdx);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int index) {
                // The panels come back from run()'s alpha 0 as they do on a tap.
                panelsVisible = true;
                controlUpPanel.animate().alpha(1.0f);
                controlDownPanel.animate().alpha(1.0f);
                mHandler.removeCallbacks(ViewImageMsgActivity.this);
                mHandler.postDelayed(ViewImageMsgActivity.this, HIDE_PANELS_TIME);
                counterTV.setText(String.valueOf(index + 1) + "/" + String.valueOf(mImgMsgIds.size()));
                showTime(index);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMainMenu(view);
            }
        });
        findViewById(R.id.forward_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each action re-reads the current item and bounds-checks it against mImgMsgIds
                // before using it as an index.
                int pos = galleryViewPager.getCurrentItem();
                if(pos<0 || pos>=mImgMsgIds.size()){
                    Log.e(TAG, "Index is out of range");
                    return;
                }
                byte[] data = mConnector.getMessageBody(mImgMsgIds.get(pos).ID);
                if(data==null||data.length<=0){
                    Log.e(TAG, "Failed to get image data");
                    return;
                }
                // The image bytes are handed to ShareMediaProvider through a static field, and the
                // share intent carries only the provider's content URI.
                ShareMediaProvider.gMediaData = data;
                final Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, ShareMediaProvider.getContentURI(ViewImageMsgActivity.this));
                shareIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.msgForwardImage)));
            }
        });
        findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = galleryViewPager.getCurrentItem();
                if(pos<0 || pos>=mImgMsgIds.size()){
                    Log.e(TAG, "Index is out of range");
                    return;
                }
                byte[] data = mConnector.getMessageBody(mImgMsgIds.get(pos).ID);
                if(data==null||data.length<=0){
                    Log.e(TAG, "Failed to get image data");
                    return;
                }
                // From API 33 on, the legacy storage permission is not checked. Below that, a
                // missing permission starts a request and abandons this save.
                if (Build.VERSION.SDK_INT < 33 && ActivityCompat.checkSelfPermission(ViewImageMsgActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "no write storage permission, requesting");
                    ActivityCompat.requestPermissions(ViewImageMsgActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            RES_PERMISSIONS_REQUEST_STORAGE_MEDIA);
                    return;
                }
                try{
                    // The bytes go to a temporary file in the cache directory because insertImage
                    // takes a file path. The finally block closes the stream and deletes that file
                    // whether or not the insert worked.
                    File tempFile = File.createTempFile("chatapp", ".jpg", getCacheDir());
                    FileOutputStream fs = new FileOutputStream(tempFile);
                    try {
                        fs.write(data);
                        fs.flush();
                        // The gallery title is "bq_" followed by the local time as yyyyMMddHHmmss.
                        String title = "bq_" + DateFormat.format("yyyyMMddHHmmss", System.currentTimeMillis());
                        String url = MediaStore.Images.Media.insertImage(ViewImageMsgActivity.this.getContentResolver(), tempFile.getAbsolutePath(), title, "From chatapp messenger");
                        if(url==null){
                            // A null URL from insertImage is turned into an exception so that it
                            // reaches the same failure toast as I/O errors.
                            throw new IOException("insertImage returned null");
                        }
                    } finally {
                        fs.close();
                        tempFile.delete();
                    }
                    Toast.makeText(ViewImageMsgActivity.this, getString(R.string.msgImageSaved), Toast.LENGTH_LONG).show();
                }catch (Exception e){
                    Log.e(TAG, "Failed to write image to file", e);
                    Toast.makeText(ViewImageMsgActivity.this, getString(R.string.msgImageSaveFailed), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RES_PERMISSIONS_REQUEST_STORAGE_MEDIA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant does not resume the save; the toast asks the user to press download
                // again.
                Toast.makeText(this, getString(R.string.msgImageSaveAgain), Toast.LENGTH_LONG).show();
            }
            return;
        }
    }

    private void showMainMenu(View anchorView){
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.popupMenuItemStyle);
        PopupMenu popup = new PopupMenu(ctw, anchorView);
        // Item IDs 1 and 3 double as display order and are the values the switch below matches.
        popup.getMenu().add(Menu.NONE, 1, 1, R.string.miPlaceToContact);
        popup.getMenu().add(Menu.NONE, 3, 3, R.string.miRemoveImage);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()){
                    case 1:
                    {
                        Intent intent = new Intent(ViewImageMsgActivity.this, SelectContactActivity.class);
                        startActivityForResult(intent, RC_CONTACT);
                        return true;
                    }
                    case 3:
                    {
                        ConfirmDialog.show(ViewImageMsgActivity.this,
                                "Do you want to delete message with this image", "Once deleted message cannot be restored", new ConfirmDialog.Action() {
                                    @Override
                                    public void OnConfirmed() {
                                        int pos = galleryViewPager.getCurrentItem();
                                        if(pos<0 || pos>=mImgMsgIds.size()){
                                            Log.e(TAG, "Index is out of range");
                                            return;
                                        }
                                        mConnector.DeleteMessage(mImgMsgIds.get(pos).ID);
                                        // The gallery is re-rendered so that it opens on the image
                                        // before the deleted one. Deleting position 2 reopens on
                                        // the ID at position 1; deleting position 0 sets 0, so
                                        // Render starts at the first remaining image.
                                        mStartMsgID = (pos>0)?mImgMsgIds.get(pos-1).ID:0;
                                        Render();
                                    }
                                });
                        return true;
                    }
                }

                return false;
            }

        });

        popup.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Step one of setting a contact picture: keep the chosen contact, then send the current
        // image's bytes to CutPhotoActivity for cropping.
        if(requestCode == RC_CONTACT && resultCode == RESULT_OK) {
            mContactID = data.getIntExtra("contact_id", 0);
            if(mContactID<=0){
                return;
            }
            int pos = galleryViewPager.getCurrentItem();
            if(pos<0 || pos>=mImgMsgIds.size()){
                Log.e(TAG, "Index is out of range");
                return;
            }
            byte[] pictData = mConnector.getMessageBody(mImgMsgIds.get(pos).ID);
            if(pictData==null || pictData.length<=0){
                Log.e(TAG, "Failed to get image data");
                return;
            }
            Intent intent = new Intent(this, CutPhotoActivity.class);
            intent.putExtra("image_data", pictData);
            startActivityForResult(intent, RC_CROP);
        }

        // Step two: status 0 means the crop succeeded, and the cropped bytes become the picture of
        // the contact saved in step one.
        if(requestCode == RC_CROP && resultCode == RESULT_OK) {
            int ret = data.getIntExtra("status", -1);
            if(ret==0){
                byte[] image = data.getByteArrayExtra("image");
                mConnector.SetContactPicture(mContactID, image);
                Toast.makeText(this, getString(R.string.msgImageSetToContact), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showTime(int pos){
        MsgInfo msgInfo = mImgMsgIds.get(pos);
        // TTime is used unless it is 0, in which case CTime is used. Both are in seconds, hence
        // the multiplication by 1000.
        long time = (msgInfo.TTime==0)?msgInfo.CTime:msgInfo.TTime;
        time *= 1000;
        long now = System.currentTimeMillis();
        long currLocalTime = now + TimeZone.getDefault().getOffset(now);
        long msgLocalTime = time + TimeZone.getDefault().getOffset(time);
        boolean is24Hour = DateFormat.is24HourFormat(this);
        CharSequence dissolvedTime;

        // Day numbers are local milliseconds divided by 86,400,000, so two times compare as
        // "today" only when they fall on the same local calendar day. With an offset of +3 h
        // (10,800,000 ms), a message at 22:30 UTC lands on the next day number. getOffset
        // includes daylight saving time.
        if (currLocalTime/(1000*60*60*24) == msgLocalTime/(1000*60*60*24)) {
            dissolvedTime = DateFormat.format((is24Hour)?("kk:mm"):("h:mm" + " aa"), time);
        }else if (currLocalTime/(1000*60*60*24) == msgLocalTime/(1000*60*60*24) + 1) {
            dissolvedTime = getString(R.string.msgYesterday) + DateFormat.format((is24Hour)?(" kk:mm"):(" h:mm"+" aa"), time);
        }else if (currLocalTime/(1000*60*60*24) < msgLocalTime/(1000*60*60*24) + 6){
            dissolvedTime = DateFormat.format((is24Hour)?("EEEE, d MMMM, kk:mm"):("EEEE, d MMMM, h:mm"+" aa"), time);
        }else if (currLocalTime/(1000*60*60*24) < msgLocalTime/(1000*60*60*24) + 365){
            dissolvedTime = DateFormat.format((is24Hour)?("MMMM dd, kk:mm"):("MMMM dd, h:mm"+" aa"), time);
        }else{
            dissolvedTime = DateFormat.format("MM.yyyy", time);
        }
        dateTV.setText(dissolvedTime);
    }

    /**
     * Pages are ScaleImageView instances. Views removed in destroyItem are recycled into mViews
     * and reused by instantiateItem, so a view is never built while one is waiting in the pool.
     */
    public class GalleryFsAdapter extends PagerAdapter {

        ArrayList<ScaleImageView> mViews = new ArrayList<>();

        @Override
        public int getCount() {
            // Reads the activity's list, so it always reflects the list of the current Render.
            return mImgMsgIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        /**
         * Default tap handling does nothing; Render's subclass overrides it to toggle the panels.
         */
        public boolean onTapped(){
            return false;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ScaleImageView imageView;
            if(mViews.isEmpty()){
                imageView = new ScaleImageView(ViewImageMsgActivity.this);
            }else{
                imageView = mViews.get(0);
                mViews.remove(0);
            }
            // Each page loads its full image bytes from the connector. A null body leaves the view
            // without a new image.
            byte[] image = mConnector.getMessageBody(mImgMsgIds.get(position).ID);
            if(image!=null){
                imageView.setImageFile(image, 0, image.length);
            }
            imageView.setOnTapListener(new ScaleImageView.OnTapListener() {
                @Override
                public boolean onTap(MotionEvent motionEvent) {
                    return onTapped();
                }
            });
            container.addView(imageView);

            // When the image reports a movement that is not over its horizontal edge, paging is
            // re-enabled on the GalleryViewPager with that touch event.
            final GalleryViewPager vp = (GalleryViewPager) container;
            imageView.setOnOverEdgeListener(new ScaleImageView.OnOverEdgeListener() {
                @Override
                public void onOverEdge(boolean over_x, MotionEvent event) {
                    if (!over_x) {
                        vp.setPagerEnabled(true, event);
                    }
                }
            });

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
            ScaleImageView imageView = (ScaleImageView)object;
            imageView.recycle();
            mViews.add(imageView);
        }
    }

    @Override
    public void run() {
        // Fades both panels out and marks them hidden, so the next tap shows them again.
        // removeCallbacks drops any duplicate posting still queued.
        panelsVisible = false;
        if(controlUpPanel!=null){
            controlUpPanel.animate().alpha(0.0f);
        }
        if(controlDownPanel!=null){
            controlDownPanel.animate().alpha(0.0f);
        }
        mHandler.removeCallbacks(this);
    }
}
