/*
 * Tracks whether the service connection is up, and broadcasts connect, disconnect, timeout and
 * download-start events through Singleton.dispatchEvent; ServiceListener maps them to callbacks.
 * The started download task sits in a static field shared by all instances, and listeners read it
 * when they handle the download-start event.
 */
package dli.model;

import android.os.Bundle;

import dli.app.EventListener;
import dli.core.app.net.UrlDownloadTask;
import dli.model.operationdata.IOperationData;
import dli.model.singleton.Singleton;

public class DrupalServiceState {

	private final static int EVENT_CONNECT = 0;
	private final static int EVENT_DISCONNECT = 1;
	private final static int EVENT_TIMEOUT = 2;
	private final static int EVENT_DOWNLOAD_START = 10;
	public final static String EVENT ="dli.model.DrupalServiceState.EVENT";
	
	private boolean state = false;
	/**
	 * Static, so a later startDownload on any instance replaces the task every listener sees; it
	 * is read at handling time rather than carried in a Bundle.
	 */
	private static UrlDownloadTask download;
	
	/**
	 * Dispatches a connect event with the new value even when it is false or unchanged.
	 */
	public void setState(boolean bool){
		this.state=bool;
		
		Bundle data = new Bundle();
			data.putBoolean("result", bool);
		
		Singleton.dispatchEvent(EVENT,EVENT_CONNECT,data);
	}
	
	public boolean getState(){
		return this.state;
	}
	
	public void disconnected(){
		state=false;
		
		Singleton.dispatchEvent(EVENT, EVENT_DISCONNECT);
	}
	/**
	 * Leaves state as it is, unlike disconnected.
	 */
	public void timeout(){
		Singleton.dispatchEvent(EVENT, EVENT_TIMEOUT);
	}
	/**
	 * The task is kept for ServiceListener.onDownloadStart, which gets the latest one started.
	 */
	public void startDownload(UrlDownloadTask t){
		download = t;
		Singleton.dispatchEvent(EVENT, EVENT_DOWNLOAD_START);
	}
	public static class ServiceListener extends EventListener{
        public void onConnect(boolean success) {}
        public void disconnected() {}
        public void onTimeout() {}
        public void onDownloadStart(UrlDownloadTask task) {}
        public String getListen() { return DrupalServiceState.EVENT; }
        /**
         * Only the connect case reads data, since that is the only event dispatched here with a
         * Bundle.
         */
        public void onEvent(int type, Bundle data) {
            switch (type) {
                case DrupalServiceState.EVENT_CONNECT:
                	onConnect(data.getBoolean("result"));
                    break;
                case DrupalServiceState.EVENT_DISCONNECT:
                	disconnected();
                    break;
                case DrupalServiceState.EVENT_TIMEOUT:
                	onTimeout();
                    break;
                case DrupalServiceState.EVENT_DOWNLOAD_START:
                	onDownloadStart(download);
                    break;
            }
        }
    }
	
	
	
	
    public interface IServiceStateOperationData {
        public abstract DrupalServiceState getServiceState();
    }

    public static boolean hasData(IOperationData operationData) {
        return operationData != null && operationData instanceof IServiceStateOperationData ? ((IServiceStateOperationData) operationData).getServiceState() != null : false;
    }

    public static DrupalServiceState getData(IOperationData operationData) {
        return operationData != null && operationData instanceof IServiceStateOperationData ? ((IServiceStateOperationData) operationData).getServiceState() : null;
    }
    
}
