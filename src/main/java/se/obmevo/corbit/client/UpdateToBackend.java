/*
 * Delays saving an external tool's setup to the backend so that a burst of changes leads to one
 * save. Each reset stores the latest object, marks any pending task as cancelled and starts a
 * thread that waits DELAY milliseconds and then runs a new task. That task waits a further 250
 * milliseconds and saves only if it was not cancelled in the meantime. With no further reset, a
 * save follows about 450 milliseconds after the last call.
 */
package se.obmevo.corbit.client;

import java.util.TimerTask;

import se.obmevo.external.IExternalTool;

public class UpdateToBackend
{
    public static final long DELAY = 200;
    
    public UpdateToBackend(Object obj)
    {
        reset(obj);
    }
    
    public void doUpdate()
    {
        // Any other kind of object is ignored.
        if (getObject() instanceof IExternalTool)
            try
            {
                CorbitClientUtil.saveExternalToolSetupToBackend((IExternalTool)getObject());
            }
            catch (InstantiationException | IllegalAccessException e)
            {
                e.printStackTrace();
            }
    }
    
    public Object getObject()
    {
        return (mobj);
    }
    
    private UpdateTask getTimerTask()
    {
        if (mtask == null)
            mtask = new UpdateTask();
        
        return (mtask);
    }
    
    public void reset(Object obj)
    {
        mobj = obj;
        
        if (mtask != null)
        {
            mtask.setInterrupted();
            mtask = null;
        }
        
        UpdateTask task = getTimerTask();
        new Thread(() -> {
            
            try
            {
                Thread.sleep(DELAY);
                task.run();
            }
            catch (InterruptedException e)
            {
            }
        }).start();
    }
    
    public class UpdateTask extends TimerTask
    {
        private volatile boolean mfRun = true;
        
        public void setInterrupted()
        {
            mfRun = false;
        }
        
        @Override
        public void run()
        {
            try
            {
                Thread.sleep(250);
            }
            catch (InterruptedException e)
            {
            }
            
            if (mfRun)
                doUpdate();
        }
    };
    
    private UpdateTask mtask;
    private Object mobj;
}
