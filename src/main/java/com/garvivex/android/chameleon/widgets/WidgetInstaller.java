/*
 * Fetches a widget's manifest, decides whether to install or update, and drives a download service
 * client to fetch the widget's files. The (context) constructor resumes a pending download. The
 * (context, baseurl) constructor checks silently and installs a newer version. The three-argument
 * constructor shows a toast and asks the user in a dialog first. install compares versions with
 * the cached manifest, checks that every file path stays inside the install folder, then sends a
 * "get" request. Service replies arrive at onServiceReply, which dispatches by state. Finishing
 * paths call onSuicide, which uses the shared m_service and m_r fields.
 */
package com.garvivex.android.chameleon.widgets;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.velretia.R;
import com.garvivex.android.chameleon.service.client.ChameleonServiceListener;
import com.garvivex.android.chameleon.service.client.ChameleonServiceUtils;
import com.garvivex.android.chameleon.webcache.CacheUtils;
import com.garvivex.android.utils.Arguments;
import com.garvivex.android.utils.FileUtils;
import com.garvivex.android.utils.StringUtils;
import com.garvivex.android.utils.WebUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Each instance works for one base URL and registers itself as the listener for its download
 * client's replies.
 */
public class WidgetInstaller implements ChameleonServiceListener {
    private final static String TAG = "ChameleonDebug.WidgetInstaller";

    /**
     * Sent to the download service as the "intent" argument and used as the broadcast action after
     * a successful install. onFinal broadcasts only when the service echoes this value back.
     */
    public static String WIDGET_INSTALL_INTENT = "com.garvivex.android.chameleon.service.ChameleonService.WIDGET";

    private Context m_context = null;
    private ChameleonServiceUtils m_service = null;
    private BroadcastReceiver m_r = null;

    private String m_rootPath = null;
    private String m_tempPath = null;
    private String m_baseurl = "";
    private String m_guid = "";
    private String[] m_files = null;
    private String m_installPath = null;

    private boolean m_promptuserpermission = false;

    /**
     * Created on the thread that calls checkForUpdates. install is posted back to that thread once
     * the download finishes.
     */
    private Handler check_for_Updates_handler = null;

    private Handler general_handler = null;

    /**
     * Resume-only path: no base URL or temp path is set. The service is asked for its downloads,
     * and the reply goes to onList.
     */
    public WidgetInstaller(Context context) {
        if (general_handler == null) general_handler = new Handler();

        m_context = context;
        m_rootPath = FileUtils.getRootFolderPath(m_context);
        resume();
    }

    /**
     * The URL is used as given. checkForUpdates adds "/manifest.xml" itself.
     */
    public WidgetInstaller(Context context, String baseurl) {
        if (general_handler == null) general_handler = new Handler();

        m_context = context;
        m_baseurl = baseurl;
        m_rootPath = FileUtils.getRootFolderPath(m_context);
        m_tempPath = m_rootPath + "/temp";
        checkForUpdates();
    }

    public WidgetInstaller(Context context, String baseurl, boolean promptuserpermission) {
        if (baseurl != null) {

            if (general_handler == null) general_handler = new Handler();

            m_context = context;
            m_baseurl = baseurl;
            if (!m_baseurl.substring(m_baseurl.length()-1).contentEquals("/")) {
                m_baseurl = m_baseurl + "/";
            }
            m_rootPath = FileUtils.getRootFolderPath(m_context);
            m_tempPath = m_rootPath + "/temp";
            m_promptuserpermission = promptuserpermission;
            checkWidgetURLForBlacklist();
        }
    }

    /*
     * Download Service Handling
     */

    public void resume() {
        // Order matters: load, add a "download" client, start it, listen, and only then send
        // "list", so the reply is not missed.
        m_service = new ChameleonServiceUtils(m_context);
        m_service.load();
        String downloader = m_service.add("download");
        m_service.start(downloader);
        m_r = m_service.listen(downloader, this);

        m_service.send(downloader, "list", "");
    }

    public void checkForUpdates() {

        if (check_for_Updates_handler == null) {
            check_for_Updates_handler = new Handler();
        }

        String id = m_baseurl;
        id = id.replaceAll("http://","");
        id = id.replaceAll("https://","");
        id = id.replaceAll("/$","");
        id = id.replaceAll("/",".");

        // Download errors are ignored on this path, so nothing is installed and no message is
        // shown.
        WebUtils.asyncDownload(m_baseurl + "/manifest.xml", m_tempPath + "/" + id + ".xml", new WebUtils.Listener() {
            @Override
            public void onDownloadError() {

            }

            @Override
            public void onDownloadComplete(String pathToFile) {
                String xml = FileUtils.readString(pathToFile);
                FileUtils.deleteFile(pathToFile);

                // The download callback may run on another thread. Posting to the handler runs
                // install on the thread that started the check.
                check_for_Updates_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        install(xml);
                    }
                });

            }
        });
    }


    public void checkWidgetURLForBlacklist() {
        getWidgetManifestForInspection();
    }

    public void getWidgetManifestForInspection() {
        String id = "";
        if (m_baseurl != null) id = m_baseurl;
        id = id.replaceAll("http://", "");
        id = id.replaceAll("https://", "");
        id = id.replaceAll("/$", "");
        id = id.replaceAll("/", ".");

        // The user is told before the manifest download begins.
        toastUser(String.format(m_context.getResources().getString(R.string.widgetinstall_inspecting), m_baseurl));

        // No slash is inserted, because the constructor guarantees the URL ends with one.
        WebUtils.asyncDownload(m_baseurl + "manifest.xml", m_tempPath + "/" + id + ".xml", new WebUtils.Listener() {
            @Override
            public void onDownloadError() {

                // MESSAGE USER THAT WE FAILED
                if (general_handler == null) general_handler = new Handler();
                // general_handler was made in the constructor, so the toast runs on the
                // constructing thread.
                general_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        toastUser(String.format(m_context.getResources().getString(R.string.widgetinstall_cannotinstall), m_baseurl));
                    }
                });
            }

            @Override
            public void onDownloadComplete(String pathToFile) {
                final String xml = FileUtils.readString(pathToFile);
                FileUtils.deleteFile(pathToFile);

                // PROMPT USER
                if (general_handler == null) general_handler = new Handler();

                general_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        promptUserForPermission(xml);
                    }
                });
            }
        });
    }

    private void toastUser(String message) {
        Toast toast = Toast.makeText(m_context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Accepts only a manifest whose baseurl equals the requested URL. If a cached copy exists,
     * identical text gives an up-to-date toast. A different copy with the same guid and baseurl
     * offers an update dialog, and any other mismatch refuses. With no cached copy, an install
     * dialog is shown.
     */
    private void promptUserForPermission(String xml) {
        // Parse
        HashMap<String, String> manifest = WidgetInstallUtil.parseWidgetManifest(xml);
        String name = WidgetInstallUtil.getLocalizedValue("manifest.widget.name", manifest);
        String guid = manifest.get("manifest.widget.guid");
        String baseurl = manifest.get("manifest.widget.baseurl");

        // This is an exact match, so the manifest's baseurl must also end with "/".
        if (baseurl != null && m_baseurl.contentEquals(baseurl)) {

            CacheUtils cache = new CacheUtils(m_context);
            // Built from the same URL, guid and baseurl that install uses, so both find the same
            // cached manifest.
            String localManifest = cache.urlToLocalFile(baseurl + "manifest.xml", guid, baseurl);

            if (FileUtils.fileExists(localManifest)) {
                // COMPARE
                String oldXML = FileUtils.readString(localManifest);
                // A plain string comparison: any difference, even whitespace, leads to the update
                // branch.
                if (xml.contentEquals(oldXML)) {
                    // THEY ARE THE SAME, WE ARE ALREADY INSTALLED AND UP TO DATE
                    toastUser(String.format(m_context.getResources().getString(R.string.widgetinstall_widget_installedanduptodate), name));
                } else {
                    HashMap<String, String> localManifest_parsed = WidgetInstallUtil.parseWidgetManifest(oldXML);

                    String guid_local = localManifest_parsed.get("manifest.widget.guid");
                    String baseurl_local = localManifest_parsed.get("manifest.widget.baseurl");

                    // The new and cached manifests must agree on both guid and baseurl before an
                    // update is offered.
                    if (guid.contentEquals(guid_local) && baseurl.contentEquals(baseurl_local)) {
                        // PROMPT USER TO UPDATE

                        AlertDialog.Builder builder = new AlertDialog.Builder(m_context)
                                .setTitle(String.format(m_context.getResources().getString(R.string.widgetinstall_updateprompt_title), name))
                                .setMessage(String.format(m_context.getResources().getString(R.string.widgetinstall_updateprompt_caption), name, baseurl))
                                .setNegativeButton(m_context.getResources().getString(R.string.widgetinstall_updateprompt_negative), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // CANCEL AND CLOSE, DO NOTHING
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(m_context.getResources().getString(R.string.widgetinstall_updateprompt_positive), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //INSTALL
                                        toastUser(String.format(m_context.getResources().getString(R.string.widgetinstall_updateprompt_toast), name));
                                        // Accepting does not force an install: install still
                                        // downloads only when the new version is higher.
                                        install(xml);
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog d = builder.create();
                        d.show();
                    } else {
                        // WE HAVE A GUID OR BASEURL CONFLICT
                        // MESSAGE USER - UNABLE TO INSTALL
                        toastUser(m_context.getResources().getString(R.string.widgetinstall_widget_unabletoinstall));
                    }
                }
            } else {
                // NOT EXISTING, PROMPT TO INSTALL
                AlertDialog.Builder builder = new AlertDialog.Builder(m_context)
                        .setTitle(String.format(m_context.getResources().getString(R.string.widgetinstall_installprompt_title), name))
                        .setMessage(String.format(m_context.getResources().getString(R.string.widgetinstall_installprompt_caption), name, baseurl))
                        .setNegativeButton(m_context.getResources().getString(R.string.widgetinstall_installprompt_negative), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // CANCEL AND CLOSE, DO NOTHING
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(m_context.getResources().getString(R.string.widgetinstall_installprompt_positive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //INSTALL
                                toastUser(String.format(m_context.getResources().getString(R.string.widgetinstall_installprompt_toast), name));
                                install(xml);
                                dialog.dismiss();
                            }
                        });

                AlertDialog d = builder.create();
                d.show();
            }
            // The cache is released right after the dialog is shown. The dialog's callbacks do not
            // use it.
            if (cache != null) cache.destroy();
        } else {
            // WE HAVE A GUID OR BASEURL CONFLICT
            // MESSAGE USER - UNABLE TO INSTALL
            toastUser(m_context.getResources().getString(R.string.widgetinstall_widget_unabletoinstall));
        }


    }

    /**
     * Does nothing if parsing fails or the new version is not strictly higher than the cached one.
     * If the cached file reads as null or empty, its version is "000.000.000", so any higher
     * version installs.
     */
    public void install(String xml) {
        HashMap<String, String> manifest = WidgetInstallUtil.parseWidgetManifest(xml);

        if (manifest != null) {
            String guid = manifest.get("manifest.widget.guid");
            String baseurl = manifest.get("manifest.widget.baseurl");

            CacheUtils cache = new CacheUtils(m_context);
            String localManifest = cache.urlToLocalFile(baseurl + "manifest.xml", guid, baseurl);

            // CHECK VERSION OF EXISTING INSTALLATION
            String oldXML = FileUtils.readString(localManifest);
            String sNew = WidgetInstallUtil.getManifestVersion(xml);
            String sOld = WidgetInstallUtil.getManifestVersion(oldXML);

            // For example "001.002.000" against "001.001.009" compares above zero, so the update
            // goes ahead.
            if (sNew.compareTo(sOld) > 0) {

                // LET'S UPDATE
                String files = manifest.get("manifest.resources.static");
                // manifest.xml is always added so the new manifest lands in the install folder
                // too. Blank entries are skipped by the path check.
                m_files = (files + "\nmanifest.xml").split("\\n");

                m_guid = manifest.get("manifest.widget.guid");
                m_installPath = m_rootPath + "/install" + "/" + m_guid;

                // Requires a non-blank guid that resolves inside root/install, and every listed
                // file inside the install path. One "../" entry blocks the whole install.
                if (m_guid.trim().length() > 0 && isInsideFolder(m_rootPath + "/install", m_guid) && filesInsideInstallPath()) {
                    m_service = new ChameleonServiceUtils(m_context);
                    m_service.load();
                    String downloader = m_service.add("download");
                    m_service.start(downloader);
                    m_r = m_service.listen(downloader, this);

                    Arguments args = new Arguments();

                    // The URL sent is the one this instance was built with, not the manifest's.
                    // "extra" carries the guid back to onFinal.
                    args.add("baseurl", m_baseurl);
                    args.add("destination", m_installPath);
                    args.add("intent", WIDGET_INSTALL_INTENT);
                    args.add("extra", m_guid);
                    args.add("files", StringUtils.join(m_files, "\n"));

                    // Replies arrive later, one at a time, at onServiceReply.
                    m_service.send(downloader, "get", args.toString());
                }
            }
            if (cache != null) cache.destroy();
        }
    }


    private boolean filesInsideInstallPath() {
        for (String file : m_files) {
            if (file.trim().length() > 0 && !isInsideFolder(m_installPath, file)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Canonical paths resolve ".." and symlinks, and the result must be a strict child: the folder
     * itself fails because of the separator. For example "/r/install" with "../x" gives "/r/x" and
     * fails, while "abc" passes. An IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            String basePath = new File(folder).getCanonicalPath();
            String path = new File(folder, name).getCanonicalPath();
            return path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unknown states are ignored. Each known state goes to its handler.
     */
    @Override
    public void onServiceReply(String source, String data) {
        Arguments args = new Arguments(data);
        String state = args.getString("state");
        Log.d(TAG, "onServiceReply:" + state);
        if (state.equals("list")) { onList(source, args); }
        if (state.equals("resume")) { onResume(source, args); }
        if (state.equals("delete")) { onDelete(source, args); }
        if (state.equals("start")) { onStart(source, args); }
        if (state.equals("downloading")) { onDownloading(source, args); }
        if (state.equals("complete")) { onComplete(source, args); }
        if (state.equals("final")) { onFinal(source, args); }
    }

    /**
     * Only the first listed download id is resumed. An empty list tears the client down.
     */
    public void onList(String source, Arguments args) {
        String list = args.getString("list");
        if (!list.isEmpty()) {
            String[] arr = list.split("\n");
            if (arr.length > 0) {
                Arguments resume = new Arguments();
                resume.add("downloadid", arr[0]);
                m_service.send(source, "resume", resume.toString());
                return;
            }
        }
        onSuicide(source);
    }

    /**
     * Only a failed resume tears down; on success the client keeps listening for later states.
     */
    public void onResume(String source, Arguments args) {
        String downloadid = args.getString("downloadid");
        boolean success = args.getBoolean("success");
        if (!success) {
            onSuicide(source);
        }
    }

    /**
     * A delete reply always ends this client.
     */
    public void onDelete(String source, Arguments args) {
        String downloadid = args.getString("downloadid");
        String success= args.getString("success");
        onSuicide(source);
    }

    public void onStart(String source, Arguments args) {
    }

    public void onDownloading(String source, Arguments args) {
    }

    /**
     * On success, the service is asked to move the files, and the outcome comes later in onFinal.
     * On failure, the download is paused and the client is torn down.
     */
    public void onComplete(String source, Arguments args) {
        boolean success = args.getBoolean("success");
        if (success) {
            // MOVE FILES
            m_service.send(source, "move", "");
        } else {
            // CANCEL DOWNLOAD
            m_service.send(source, "pause", "");
            onSuicide(source);
        }
    }

    /**
     * The broadcast carries the echoed guid and this instance's base URL. The client is torn down
     * whatever the outcome.
     */
    public void onFinal(String source, Arguments args) {
        boolean success = args.getBoolean("success");
        if (success) {
            // TELL ANYONE YOU'RE INSTALLED
            String intent = args.getString("intent");
            if (intent.equals(WIDGET_INSTALL_INTENT)) {
                String extra = args.getString("extra");
                String baseurl = args.getString("baseurl");
                Intent i = new Intent(WIDGET_INSTALL_INTENT);
                i.putExtra("guid", extra);
                i.putExtra("baseurl", m_baseurl);
                m_context.sendBroadcast(i);
            }
        }
        if (!success) {
            m_service.send(source, "pause", "");
        }
        onSuicide(source);
    }

    /**
     * Stops listening first so no more replies arrive, then stops and removes the client.
     * m_service must already be set by resume or install.
     */
    public void onSuicide(String source) {
        m_service.unlisten(m_r);
        m_service.stop(source);
        m_service.remove(source);
    }
}
