/*
 * Holds the app's single model instance: the current User and the ModelIO that persists it. The io
 * is chosen at construction as SQLModelIO or XMLDeltaModelIO by a feature flag. load clears the
 * current user and either asks the io to load or, when nothing can be loaded, builds a first-run
 * model of a default user with the catalogue's first-run dashboards. loadComplete and saveComplete
 * are public entry points that fire the optional Listener, and the first-run build calls
 * loadComplete itself. When the io is a DeltaModelIO it is handed to the current user, so later
 * changes flow to it.
 */
package com.garvivex.android.chameleon.model;

import android.content.Context;
import android.util.Log;

import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.chameleon.dashboards.DashboardCatalogue;
import com.garvivex.android.chameleon.dashboards.DashboardCatalogueInfo;
import com.garvivex.android.chameleon.model.io.DeltaModelIO;
import com.garvivex.android.chameleon.model.io.ModelIO;
import com.garvivex.android.chameleon.model.io.SQLModelIO;
import com.garvivex.android.chameleon.model.io.XMLDeltaModelIO;
import com.garvivex.android.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class Model {

    public static final String TAG = "ChameleonDebug.Model";
    public static final String DEFAULT_USER_GUID = "me";

    /**
     * Shared instance, created on demand by get and cleared by destroy.
     */
    private static Model instance;
    private Context context;
    private String model_xml = "";
    private boolean saving_model = false;

    private ModelIO model_io;

    public interface Listener
    {
        void onSaved();
        void onLoaded();
    }

    private Listener listener;

    /**
     * Returns the "model" folder under the app root folder, creating it one level deep when
     * absent. Dashboard uses it as the parent of each dashboard's folder.
     */
    public static File getModelFolder(Context context)
    {
        File files_dir = FileUtils.getRootFolder(context);
        File model_dir = new File(files_dir, "model");

        if(!model_dir.exists())
        {
            model_dir.mkdir();
        }

        return model_dir;
    }

    public static Model get(Context context)
    {
        // Created on the first call with that call's context; later contexts are ignored until
        // destroy.
        if(instance == null)
        {
            instance = new Model(context);
        }

        return instance;
    }

    public void setListener(Listener value)
    {
        listener = value;
    }

    private void dispatchOnSaved()
    {
        if(listener!=null)
        {
            listener.onSaved();
        }
    }

    private void dispatchOnLoaded()
    {
        if(listener!=null)
        {
            listener.onLoaded();
        }
    }

    public Model(Context context)
    {
        this.context = context;

        init();
    }

    public Model(Context context, String data)
    {
        Log.d(TAG, "Building New Model From XML");
        this.context = context;
        init();
    }

    private void init()
    {
        model_io = Feature.USE_SQL_MODEL ? new SQLModelIO(this) : new XMLDeltaModelIO(this);
    }

    public Context getContext()
    {
        return this.context;
    }

    private User current_user;

    /**
     * A null user is stored with no io call. A non-null user receives the io when it is a
     * DeltaModelIO, and to_io additionally reports the switch to that io, as the first-run build
     * does.
     */
    public void setCurrentUser(User user, boolean to_io)
    {
        current_user = user;

        if(current_user!=null)
        {
            if(model_io instanceof DeltaModelIO)
            {
                current_user.setModelIO((DeltaModelIO)model_io);
            }

            if(to_io)
            {
                if(model_io instanceof DeltaModelIO)
                {
                    ((DeltaModelIO)model_io).Model_onSetCurrentUser(user);
                }
            }
        }
    }

    public User getCurrentUser()
    {
        User r = current_user;
        return r;
    }

    private void buildFirstRunModel()
    {
        User me = new User(DEFAULT_USER_GUID);

        ArrayList<DashboardCatalogueInfo> dashboards = DashboardCatalogue.get(context).getFirstRunDashboards();

        for(int i = 0; i < dashboards.size(); i++)
        {
            DashboardCatalogueInfo dashboard_info = dashboards.get(i);

            // Catalogue entries that give no instance are skipped.
            Dashboard dashboard_instance = dashboard_info.getNewInstance(context);

            if(dashboard_instance!=null)
            {
                me.addDashboard(dashboard_instance);
            }
        }

        setCurrentUser(me, true);

        loadComplete();
    }

    private boolean hasModelToLoad()
    {
        return this.model_io.Model_canLoad();
    }

    public void load()
    {
        setCurrentUser(null, false);

        if(hasModelToLoad())
        {
            Log.d(TAG,"loadModel");

            model_io.Model_onLoad();
        }
        else
        {
            Log.d(TAG,"buildModel");

            buildFirstRunModel();
        }
    }

    public void load(ModelIO modelio)
    {
        // Loads through the given io instead of model_io, but the first-run branch still goes
        // through model_io when it sets the user.
        setCurrentUser(null, false);

        if(modelio.Model_canLoad())
        {
            Log.d(TAG,"loadModel");

            modelio.Model_onLoad();
        }
        else
        {
            Log.d(TAG,"buildModel");

            buildFirstRunModel();
        }
    }

    public void loadComplete()
    {
        dispatchOnLoaded();
        Log.d(TAG, "Model Load Complete");
    }

    public void save()
    {
        // Skipped while saving_model is set; saveComplete clears the flag and notifies the
        // listener.
        if(!saving_model)
        {
            model_io.Model_onSave();
        }
    }

    public void save(ModelIO modelio)
    {
        if(!saving_model)
        {
            // The given io is bound to this model before saving.
            modelio.setModel(this);
            modelio.Model_onSave();
        }
    }

    public void saveComplete()
    {
        Log.d(TAG,"Complete Save Model");

        saving_model = false;

        dispatchOnSaved();
    }

    public static void destroy()
    {
        if(instance!=null)
        {
            instance.onDestroy();
            instance = null;
        }
    }

    private void onDestroy()
    {
        // Clears the user and the context so the destroyed instance holds neither.
        setCurrentUser(null, false);

        context = null;
        instance = null;

    }
}
