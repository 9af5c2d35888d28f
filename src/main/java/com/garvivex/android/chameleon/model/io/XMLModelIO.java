/*
 * Loads and saves the current user as XML files in the model folder. Loading parses each plain
 * file into a User and hands it to the model, then signals completion a second later. Saving
 * serialises the current user on a background thread and reports completion back through the
 * Handler created on the constructing thread. The saving_model flag keeps writes from overlapping.
 * writeModel reposts itself at one-second intervals while a write is running or the app catalogue
 * has no apps. After destroy clears the handler, pending callbacks are dropped and further saves
 * do nothing.
 */
package com.garvivex.android.chameleon.model.io;

import android.os.Handler;

import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.model.Model;
import com.garvivex.android.chameleon.model.User;
import com.garvivex.android.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLModelIO implements ModelIO
{

    private Model model;

    private Runnable load_complete_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            model.loadComplete();
        }
    };

    private Runnable save_model_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            writeModel();
        }
    };

    /**
     * The worker thread posts this once it finishes, even when writing threw, so a failed write
     * still releases the saving_model guard before the model is told.
     */
    private Runnable save_complete_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            saving_model = false;
            model.saveComplete();
        }
    };

    private Handler handler;

    /**
     * True from the moment a write thread is started until save_complete_runnable runs; while it
     * is true, writeModel reschedules instead of starting a second writer.
     */
    private boolean saving_model = false;

    /**
     * new Handler() binds to the calling thread's Looper, so this object must be created on a
     * thread that has one; load and save completion callbacks run on that thread.
     */
    public XMLModelIO()
    {
        handler = new Handler();
    }

    public XMLModelIO(Model model)
    {
        this();
        setModel(model);
    }

    /**
     * Nulling the handler also turns writeModel into a no-op, and a running write thread checks
     * for null before posting its completion.
     */
    @Override
    public void destroy()
    {
        if (handler != null)
        {
            handler.removeCallbacks(load_complete_runnable);
            handler.removeCallbacks(save_model_runnable);
            handler.removeCallbacks(save_complete_runnable);
            handler = null;
        }
    }

    @Override
    public void setModel(Model m)
    {
        model = m;
    }

    /**
     * True only when the model folder exists and holds at least one file. The per-dashboard
     * storage folders beside the user files do not count.
     */
    @Override
    public boolean Model_canLoad()
    {
        boolean result = false;
        File files_dir = FileUtils.getRootFolder(model.getContext());
        File model_dir = new File(files_dir, "model");
        // listFiles returns null when the path is not a readable directory, hence the null check
        // before taking the length.
        if (model_dir.exists() && model_dir.listFiles(File::isFile) != null && model_dir.listFiles(File::isFile).length > 0)
        {
            result = true;
        }
        return result;
    }

    @Override
    public void Model_onLoad()
    {
        File model_dir = Model.getModelFolder(model.getContext());
        // With no model folder nothing is parsed and no load-complete callback is posted from
        // here.
        if (model_dir.exists())
        {
            // Every parsed user is passed to setCurrentUser in turn, so with several files the
            // order returned by list() decides which call comes last. A file that fails to parse
            // is printed and skipped.
            String[] user_files = model_dir.list();
            for (int i = 0; i < user_files.length; i++)
            {
                File user_file = new File(model_dir, user_files[i]);
                if (!user_file.isDirectory())
                {
                    try
                    {
                        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        Document doc = builder.parse(user_file);

                        // The document's first child node is taken as the user element, and a null
                        // result from the parser is ignored.
                        User user = XMLIOParser.User_fromXMLNode(model.getContext(),
                                doc.getFirstChild());
                        if (user != null)
                        {
                            model.setCurrentUser(user, false);
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Completion is signalled one second after the loop, on the handler thread, rather
            // than immediately.
            handler.postDelayed(load_complete_runnable, 1000);
        }

    }

    @Override
    public void Model_onSave()
    {
        writeModel();
    }

    /**
     * The retry comes back here, not through Model_onSave, which XMLDeltaModelIO overrides and
     * has already marked clean.
     */
    private void writeModel()
    {

        // Without a handler (after destroy) or a catalogue, the save is dropped, not retried.
        if (handler != null && LaunchableCatalogue.get() != null)
        {
            // Retry later while the app catalogue is still empty
            if (handler != null && LaunchableCatalogue.get() != null && !LaunchableCatalogue.get().hasApps())
            {
                // Removing first keeps at most one retry queued, however many saves are requested
                // in the meantime.
                handler.removeCallbacks(save_model_runnable);
                handler.postDelayed(save_model_runnable, 1000);
            } else if (saving_model)
            {
                handler.removeCallbacks(save_model_runnable);
                handler.postDelayed(save_model_runnable, 1000);
            } else
            {
                if (model.getCurrentUser() != null)
                {
                    saving_model = true;

                    // The user is captured before the thread starts, so the write uses this user
                    // even if the current user changes in the meantime.
                    final User current_user = model.getCurrentUser();

                    Thread t = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            File model_dir = Model.getModelFolder(model.getContext());

                            if (current_user != null)
                            {
                                String model_xml = XMLIOParser.User_toXMLString(model.getContext(), current_user);

                                // Each user gets one file, named by its guid. FileOutputStream
                                // truncates an existing file, so the file holds only the latest
                                // XML.
                                File user_file = new File(model_dir, current_user.guid + ".txt");
                                try
                                {
                                    user_file.createNewFile();
                                    // Resources close in reverse order, so the writer flushes its
                                    // buffered text into the stream before the stream is closed.
                                    try (FileOutputStream fOut = new FileOutputStream(user_file);
                                         OutputStreamWriter myOutWriter =
                                                 new OutputStreamWriter(fOut))
                                    {
                                        myOutWriter.append(model_xml);
                                    }

                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            // The field is read once into a local, so the null check and the post
                            // use the same reference even if destroy runs meanwhile.
                            Handler h = handler;
                            if (h != null)
                            {
                                h.post(save_complete_runnable);
                            }
                        }
                    });
                    t.start();
                }
            }
        }
    }
}
