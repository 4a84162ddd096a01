/*
 * Streams serialized objects from the response of an HTTP POST on its own thread and turns them
 * into events for registered listeners. It also keeps a local Cache to which incoming Transaction
 * objects are applied. run opens the stream, replaces the held cache with each Cache it receives,
 * and executes each Transaction against that cache while locking it, the same lock that execute
 * takes for calls from other threads. Events go synchronously to plain listeners and, when
 * enabled, through the Swing event queue to the rest, and some event types also save the cache
 * through the optional store. shutdown sets the stop flag and aborts the request, and run fires
 * the disconnect event once reading ends.
 */
package net.taldatec.client;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;

import net.taldatec.transaction.AsyncTransaction;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.CompressedObjectBuffer;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class TransactionHandler extends Thread {
    /**
     * Replaced whenever a Cache object arrives in run or comes through setReadOnlyCache; run and
     * both execute methods synchronize on the current instance, so it must be non-null before any
     * Transaction runs.
     */
    private Cache cache=null;
    /**
     * Checked only between objects in run, so shutdown also aborts the request to end a read that
     * is blocked.
     */
    private boolean stop=false;
    private MonitorInputStream in;
    private ObjectInputStream oin=null;
    private HttpClient client;
    private PostMethod method;
    /**
     * Listeners called directly on the thread that fires the event.
     */
    private Vector<IObjEventListener> objEventListeners = new Vector<IObjEventListener>();
    /**
     * Listeners called later on the Swing event thread, and only when useSwing is true; with
     * useSwing false they never receive events.
     */
    private Vector<IObjEventListener> objEventListenersSwing = new Vector<IObjEventListener>();
    private boolean useSwing = false;
    private ICacheStore cacheStore;

    /**
     * Adds to the Swing list from any thread, without the duplicate check that addObjEventListener
     * makes.
     */
    public void addObjEventListenerSwing(IObjEventListener l) {
        synchronized (objEventListenersSwing) {
            objEventListenersSwing.add(l);
        }
    }

    /**
     * The calling thread chooses the list: a listener registered from the Swing event thread is
     * later called on that thread, otherwise on the thread firing the event. A listener already
     * present in the chosen list is not added twice.
     */
    public void addObjEventListener(IObjEventListener l) {
        if (SwingUtilities.isEventDispatchThread()) {
            synchronized (objEventListenersSwing) {
                if (!objEventListenersSwing.contains(l)) {
                    objEventListenersSwing.add(l);
                }
            }
        } else {
            synchronized (objEventListeners) {
                if (!objEventListeners.contains(l)) {
                    objEventListeners.add(l);
                }
            }
        }
    }
    
    /**
     * Removes from both lists because which list was used depends on the thread that registered
     * the listener.
     */
    public void removeObjEventListener(IObjEventListener l) {
        synchronized (objEventListeners) {
            objEventListeners.remove(l);
        }
        synchronized (objEventListenersSwing) {
            objEventListenersSwing.remove(l);
        }
    }

    /**
     * Carries one event and its listener onto the Swing event thread; measure0 holds the time the
     * event was queued.
     */
    private class ObjEventInvoker implements Runnable {
        private ObjEvent e;
        private IObjEventListener l;
        private long measure0;
        public ObjEventInvoker(long measure0, IObjEventListener l, ObjEvent e) {
            this.l=l;
            this.e=e;
            this.measure0=measure0;
        }
        public void run() {
            l.processObjEvent(e);
        }
    }
    
    /**
     * Plain listeners run in registration order on the current thread while their list is locked,
     * so a slow listener delays the others and the reading loop in run. Each listener is first
     * asked hasInterestIn, and each interested Swing listener gets one queued invocation.
     */
    private void fireObjEvent(ObjEvent e) {
        synchronized (objEventListeners) {
            Iterator<IObjEventListener> i = objEventListeners.iterator();
            while (i.hasNext()) {
                IObjEventListener l = i.next();
                if (l.hasInterestIn(e)) {
                    l.processObjEvent(e);
                }
            }
        }
        if (useSwing) {
            synchronized (objEventListenersSwing) {
                Iterator<IObjEventListener> i = objEventListenersSwing.iterator();
                while (i.hasNext()) {
                    IObjEventListener l = i.next();
                    if (l.hasInterestIn(e)) {
                        SwingUtilities.invokeLater(new ObjEventInvoker(System.currentTimeMillis(),l,e));
                    }
                }
            }
        }
        // Event type 2 saves with true and types 4 and 6 save with false; other types save
        // nothing, and nothing is saved without a store whose isSaveCache returns true.
        if (cacheStore != null && cacheStore.isSaveCache()) {
            switch (e.getType()) {
                // disconnect
                case 2:
                    cacheStore.saveCache(e.getCache(),true);
                    break;
                // cache received, transaction executed
                case 4:
                case 6:
                    cacheStore.saveCache(e.getCache(),false);
                    break;
            }
        }

    }
    
    /**
     * Swing listeners are cleared only when useSwing is true, the same condition under which they
     * are fired.
     */
    public void clear() {
        synchronized (objEventListeners) {
            objEventListeners.clear();
        }
        if (useSwing) {
            synchronized(objEventListenersSwing) {
                objEventListenersSwing.clear();
            }
        }
    }
    
    /**
     * The first listener goes into the list picked by the constructing thread, exactly as in
     * addObjEventListener.
     */
    public TransactionHandler(HttpClient client, PostMethod method, IObjEventListener l, ICacheStore cacheStore,boolean useSwing) {
        this.client=client;
        this.method=method;
        this.cacheStore = cacheStore;
        this.useSwing = useSwing;
        addObjEventListener(l);
    }

    
    public void setReadOnlyCache(Cache cache) {
        this.cache = cache;
    }
    
    /**
     * Fires the same start event (type 1) and cache event (type 4) that run fires, using the cache
     * from setReadOnlyCache, without opening a connection.
     */
    public void initReadOnlyCache() {
        fireObjEvent(new ObjEvent(this,1));
        fireObjEvent(new ObjEvent(this,4,cache));
    }
    
	/**
	 * Reads objects from the response stream and applies them to the cache until stopped.
	 */
	public void run() {
        try {
            // Executes the POST synchronously. Any status other than 200 ends the handler through
            // the catch below with a TransactException carrying 15 and the status as text, and the
            // disconnect event follows.
            int statusCode=client.executeMethod(method);
            if (statusCode!=200) {
                throw new TransactException(15,""+statusCode);
            }
            in = new MonitorInputStream(method.getResponseBodyAsStream());
            
            oin = new ObjectInputStream(in);
            fireObjEvent(new ObjEvent(this,1));
            while (!stop) {
                // readUnshared blocks until the next object arrives; a closed stream ends the loop
                // with EOFException rather than through the stop flag.
                Object o=oin.readUnshared();
                if (o!=null) {
                    Vector<Serializable> vo=new Vector<Serializable>();
                    // A CompressedObjectBuffer expands into several objects, while any other
                    // object is handled alone, so the loop below sees one uniform list. For
                    // example, a buffer holding a Cache and then a Transaction fires type 4, then
                    // 5, 6 and 5, in that order.
                    if (o instanceof CompressedObjectBuffer) {
                        ((CompressedObjectBuffer)o).getObjects(vo);
                    } else {
                        vo.add((Serializable)o);
                    }
                    Iterator<Serializable> io=vo.iterator();
                    while (io.hasNext()) {
                        o=io.next();
    					if (o instanceof Cache) {
    					    this.cache=(Cache)o;
    					    fireObjEvent(new ObjEvent(this,4,cache));
    					} else
    					if (o instanceof Transaction) {
                            log("th 0");
    					    // Each Transaction is bracketed by type 5 events. The closing event
    					    // fires even when executeCache throws TransactException, which is only
    					    // printed, so reading continues.
    					    fireObjEvent(new ObjEvent(this,5,null,null));
                            log("th 1");
    						Transaction t=(Transaction)o;
    						try {
                                log("th 2");
                                // Same lock as execute, so a transaction from the stream never
                                // interleaves with one run locally.
                                synchronized (cache) {
                                    t.executeCache(cache);
                                }
                                log("th 3");
    							fireObjEvent(new ObjEvent(this,6,cache,t));
    						} catch (TransactException e) {
    							e.printStackTrace();
    						}
    					    fireObjEvent(new ObjEvent(this,5,null,null));
    					} else
                        if (o instanceof Byte) {
                            fireObjEvent(new ObjEvent(this,5,null,null));
                        } else
                            log(" unknown: "+o.getClass());
                    }
                }
            }
  	    } catch (EOFException eofex) {
            eofex.printStackTrace();
	    } catch (SocketException se) {
	        se.printStackTrace();
	    } catch (IOException e) {
            e.printStackTrace();        
	    } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Streams are closed and the request aborted whatever ended the loop; method is set to
            // null so a later shutdown does not abort it again.
            if (oin!=null) {
                try {
                    oin.close();
                } catch (Exception ex) {}
            }
            if (in!=null) {
                try {
                    in.close();
                } catch (IOException ex) {}
            }
            if (method!=null) {
                method.abort();
                method=null;
            }
        }
	    log("FIRE DISCONNECT");
        // Fired after cleanup on every exit from the loop; with a save-enabled store it saves the
        // cache with true.
        fireObjEvent(new ObjEvent(this,2));
        log("th down");
        
	}
	
	/**
	 * Runs an asynchronous transaction against the current cache while holding its lock, and the
	 * given listener receives results as executeCache arranges. Throws NullPointerException when
	 * no cache has been set.
	 */
	public void execute(AsyncTransaction t, IAsyncResultListener l) throws TransactException {
        log("execAS "+t.getClass());
        synchronized (cache) {
            log("execAS 0"+t.getClass());
            t.executeCache(cache,l);
            log("execAS 1"+t.getClass());
        }
	}
	
	/**
	 * Synchronous counterpart that returns what executeCache returns, computed while holding the
	 * cache lock.
	 */
	public Serializable execute(Transaction t) throws TransactException {
        log("execT "+t.getClass());
        Serializable r;
        synchronized (cache) {
            log("execT 0"+t.getClass());
            r=t.executeCache(cache);
            log("execT 1"+t.getClass());
        }
        return r;
    }
	
	public Cache getCache() {
		return cache;
	}
	
	/**
	 * Callable from any thread. in exists only after run has opened the stream, and method is null
	 * once run's cleanup has aborted it.
	 */
	public void shutdown() {
        log("th shutdown (");
		stop=true;
		if (in!=null) {
		    in.shutDown();
		}
		if (method!=null) {
		    method.abort();
		    method=null;
		}
        log(") th shutdown");
	}
	
	
	public void finalize() throws Throwable {
	    super.finalize();
	    log("--TransactionHandler");
	}

	private static SimpleDateFormat sdft = new SimpleDateFormat("HH:mm:ss.SSS");
    public static void log(String msg) {
    }


};
