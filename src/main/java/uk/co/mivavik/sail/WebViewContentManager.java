package uk.co.mivavik.sail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;

/**
 * Singleton class that implements all functions around the webview as used in the MainActivity
 */
public class WebViewContentManager
{
    /**
     * getInstance() re-runs init whenever this is false, and the page tasks clear it while they
     * run.
     */
    public boolean ready;
    /**
     * Static and created only on the first init. Later inits reuse the same AppData.
     */
    public static AppData appData;

    // this singleton instance will be used across onCreate and onDestroy cycles of the MainActivity
    private static WebViewContentManager instance = new WebViewContentManager();
    private final String TAG = "WebViewContentManager";

    private MyWebViewContent webViewContent;
    private MyWebViewContent prevWebViewContent;
    private MyWebViewContent nextWebViewContent;
    private MyWebViewContent taskPointer1;
    private MyWebViewContent taskPointer2;
    private MyWebViewContent taskPointer3;

    // base directory for static content within webview
    private String baseDir;

    Context contextPointer;


    private WebViewContentManager() {
        ready = false;
    }

    private void init(Context context)
    {
        contextPointer = context;

        if(this.appData==null)
        {
            appData = new AppData(this.contextPointer);
        }

        String pk;
        String wmo;
        // A null or empty session pagekey falls back to "4day".
        if(appData.getSessionPagekey()==null || appData.getSessionPagekey().equals(""))
        {
            pk = "4day";
        }
        else
        {
            pk = appData.getSessionPagekey();
        }

        if(appData.getSessionWmo()==null)
        {
            wmo = webViewContent==null ? appData.getFirstCityWmo() : wmo();
        }
        else
        {
            wmo = appData.getSessionWmo();
        }

        // Writes the resolved defaults back, so the session always holds a wmo/pagekey pair after
        // init.
        appData.insertSession(wmo, pk);


        // Starts as "" and keeps its value across re-inits. Only loadBaseDir() sets a file path.
        if(baseDir==null) {
            baseDir = "";
        }


        /** define current webviewcontent **/
        webViewContent = new MyWebViewContent(wmo);


        // now webviewcontentmanager is ready to load
        ready = true;
    }

    public static WebViewContentManager getInstance(Context context)
    {
        if(!instance.ready)
            instance.init(context);
        else
            instance.contextPointer = context;

        return instance;
    }




    /**
     * refreshes the webViewContent
     */
    public void refresh()
    {
        // update the content of task pointer 1
        taskPointer1 = webViewContent;
        // The loading page stays in place until the refresh task finishes and reads the cache
        // again.
        taskPointer1.myWebViewContent = appData.getLoadingPage();

        new RefreshCachePageTask().execute();

    }




    /**
     * shows the cached page for the current wmo/pagekey; if that page needs a
     * refresh and an Internet connection is available, it is refreshed first
     */
    public void load()
    {
        taskPointer1 = webViewContent;

        // Updates RemoteContentManager.connected, which the condition below reads.
        MainActivity.rcManager.selfcheck();


        // also, if this page is not cached or needs refresh, call manager to update
        if( appData.needsRefresh(appData.getSessionPagekey(), wmo()) && !appData.getSessionPagekey().equals("about") && RemoteContentManager.connected )
        {
            // refresh asynchronously!
            refresh();

        } else {


            // pass reference to current webviewcontent to the tasks' modify function call
            webViewContent.myWebViewContent = appData.getLoadingPage();

            // GetCachePageTask will be started and modify current webviewcontent
            new GetCachePageTask().execute(webViewContent);


        }
    }


    /***
     * load function that sets new pagekey
     */
    public void load(String pk)
    {
        // The new pagekey must be stored before load(), because load() reads it from the session.
        // The current wmo is kept.
        appData.insertSession(webViewContent.wmo, pk);
        this.load();
    }



    /**
     * returns raw string of current webviewcontent
     * @return
     */
    public String get() {
        return webViewContent.myWebViewContent;
    }

    /**
     * returns true if current webViewContent is empty, false if not
     * @return
     */
    public boolean isCurrentEmpty() {

        return webViewContent.empty;
    }


    public void removeCurrentEmptyWebView() {
        // No city name for the current wmo means it is no longer bookmarked. The current content
        // is replaced by an empty one, and the view moves to the first bookmark.
        if (appData.getCityName(webViewContent.wmo) == null) {
            this.webViewContent = new MyWebViewContent("");

            // fall back to the first wmo in the bookmark list
            if(wmo()!=null)
                setWmo(wmo());

        }
    }


    /**
     * For an empty content with wmo "", the first bookmarked wmo is written into it, but empty
     * stays true until update() runs.
     */
    public String wmo() {
        // also, if current webviewcontent is empty, we return the first wmo in bookmark list
        // this means that current webviewcontent is at list position 0
        if(webViewContent.empty && webViewContent.wmo.equals(""))
            webViewContent.wmo = appData.getFirstCityWmo();

        return webViewContent.wmo;
    }


    /**
     * A null or empty wmo is ignored: content, session and timestamp stay unchanged.
     */
    public void setWmo(String newWmo) {
        // check bounds!
        if(validWmo(newWmo))
        {
            webViewContent.update(newWmo);

            // save session data
            // this (wmo) should be the only spot in the app from where the session's wmo is set!!! (or each wmo change must be routed to this fct)
            appData.insertSession(newWmo, appData.getSessionPagekey());

            // update timestamp for this wmo, this has to be done at this position!!!
            appData.updateTimestampCache(newWmo);
        }
    }



    public String baseDir() {
        return this.baseDir;
    }

    /**
     * The groups are tested in order, so a pagekey in several groups gets the last match. A
     * pagekey in none keeps the previous baseDir.
     */
    private void loadBaseDir()
    {
        String pagekey = appData.getSessionPagekey();

        if( MainActivity.pagekeyGroup1.contains(pagekey) )
            baseDir = "file://"+this.getFilesDirWrapper()+"/"+ "symbols/";

        if( MainActivity.pagekeyGroup2.contains(pagekey) )
            baseDir = "file://"+this.getFilesDirWrapper()+"/"+ "files/";

        if( MainActivity.pagekeyGroup3.contains(pagekey) )
            baseDir = "file://"+this.getFilesDirWrapper()+"/"+ "files/";

    }


    private String getFilesDirWrapper()
    {
        return contextPointer.getFilesDir().toString();
    }


    private boolean validWmo(String cityId)
    {
        if(cityId==null || cityId.equals(""))
            return false;
        else
            return true;
    }


    // manage a single (to be loaded) webview content object
    public class MyWebViewContent
    {
        public String myWebViewContent;

        protected boolean ready;
        protected boolean empty;
        protected String wmo;


        /**
         * An invalid wmo gives empty = true and wmo = "", never null.
         */
        public MyWebViewContent(String wmo)
        {
            this.ready = false;
            this.empty = false;
            this.wmo   = "";


            if( !validWmo( wmo ) ) {
                this.empty = true;
            }
            else {
                this.wmo = wmo;
            }
        }

        /**
         * Null until check() has marked the content ready.
         */
        public String getContent() {
            if(this.empty() || !this.ready())
                return null;
            else
                return myWebViewContent;
        }

        public boolean empty() {

            return this.empty;
        }

        public boolean ready() {

            return this.ready;
        }

        private void reset() {
            this.ready = false;
            this.myWebViewContent = "";
        }

        /**
         * updates this webviewpage object, possibly with a new wmo
         */
        public void update(String wmo) {

            // check bounds!
            if(validWmo(wmo))
            {
                this.wmo = wmo;
                this.empty = false;
                this.reset();
            }
            else {
                // reset this object as wmo is not valid
                this.wmo = "";
                this.empty = true;
                this.reset();
            }
            return;

        }


        /**
         * Ready turns true only for a non-empty object with non-empty text. Non-empty text never
         * clears a ready flag that is already set.
         */
        public void check() {

            if(!empty)
            {
                if(!myWebViewContent.equals(""))
                    ready = true;
            }
            else
            {
                ready = false;
            }
        }

    }


// -----------------------------------------------------------------------------
// Async tasks
// -----------------------------------------------------------------------------


    private class GetCachePageTask extends AsyncTask<MyWebViewContent, Integer, MyWebViewContent[]> {
        /**
         * Built when the task is constructed. contextPointer must be an Activity, because of the
         * casts below.
         */
        private ProgressDialog dialog = new ProgressDialog(contextPointer);


        /**
         * Locking the orientation keeps a rotation from recreating the Activity while the dialog
         * is attached to it.
         */
        @Override
        protected void onPreExecute() {

            // this will be the userinterface that will manage the orientation of the screen
            int currentOrientation = contextPointer.getResources().getConfiguration().orientation;
            // lock the current orientation while the progress dialog is shown
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                ((Activity)contextPointer).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                ((Activity)contextPointer).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            this.dialog.setCancelable(false);
            this.dialog.setMessage(contextPointer.getString(R.string.msgPleaseWait));

            // No dialog is shown for a finishing Activity. The dismiss paths check isShowing(), so
            // that case is harmless.
            if(!((Activity)contextPointer).isFinishing())
            {
                dialog.show();
            }
        }

        @Override
        protected MyWebViewContent[] doInBackground(MyWebViewContent... webviewcontents)
        {
            String pk = appData.getSessionPagekey();


            ready = false;
            loadBaseDir();

            for(int i=0; i<webviewcontents.length; i++)
            {
                // Empty contents get the no-data page. A pagekey of "" leaves the text unchanged,
                // i.e. the loading page set by load() or refresh().
                if(!webviewcontents[i].empty) {

                    // get and return cache
                    if (pk.equals("about")) {
                        webviewcontents[i].myWebViewContent = appData.getAboutPage();
                    } else if (!pk.equals("")) {
                        webviewcontents[i].myWebViewContent = appData.getCachePage(webviewcontents[i].wmo, pk);
                    }
                }
                else
                {
                    // not in a bookmarked list
                    webviewcontents[i].myWebViewContent = appData.getNoDataPage();
                }
            }

            return webviewcontents;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            webViewContent.empty = true;

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // this is the user interface that will manage the orientation of the screen
            ((Activity)contextPointer).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        }

        @Override
        protected void onPostExecute(MyWebViewContent[] results) {

            // Only a single result is taken. load() and the refresh task always pass exactly one
            // content, webViewContent.
            if(results.length==1)
            {
                taskPointer1 = results[0];
                taskPointer1.check();
            }


            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // this is the user interface that will manage the orientation of the screen
            ((Activity)contextPointer).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            // Displays get(), i.e. webViewContent, which is the same object the task filled.
            updateContent();

            ready = true;
        }
    }


    // this should be the core asynctask that reloads data for current webpage!
    private class RefreshCachePageTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog dialog = new ProgressDialog(contextPointer);


        @Override
        protected void onPreExecute() {

            // this will be the userinterface that will manage the orientation of the screen
            int currentOrientation = contextPointer.getResources().getConfiguration().orientation;
            // lock the current orientation while the progress dialog is shown
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                ((Activity)contextPointer).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                ((Activity)contextPointer).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            this.dialog.setCancelable(false);
            this.dialog.setMessage(contextPointer.getString(R.string.msgPleaseWait));

            // only show the dialog while the activity is not finishing
            if(!((Activity)contextPointer).isFinishing())
            {
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... dummy)
        {
            String pk = appData.getSessionPagekey();

            // if we want to refresh cache, we re-read Internet-connected state:
            MainActivity.rcManager.selfcheck();


            ready = false;


            // No network refresh for an empty or "about" pagekey, or when offline. The cache is
            // still read in onPostExecute.
            if( pk.equals("") || pk.equals("about") || !RemoteContentManager.connected )
            {
                // do nothing
            }
            else
            {
                appData.refresh(pk, wmo());
            }

            return null;
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // this is the user interface that will manage the orientation of the screen
            ((Activity)contextPointer).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        }

        @Override
        protected void onPostExecute(Void dummy) {


            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            ((Activity)contextPointer).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            ready = true;

            // now display current webview content from AppData, updated or not: load() would refresh
            // again and again while the refresh fails
            new GetCachePageTask().execute(webViewContent);


        }
    }


    private void updateContent() {

        // load regular webpage for current wmo
        MainActivity.myWebView.loadDataWithBaseURL( baseDir, get(), "text/html", "utf-8", "" );

                if (MainActivity.FREE_VERSION)
                {
                    MainActivity.loadAds();
                }

    }


}
