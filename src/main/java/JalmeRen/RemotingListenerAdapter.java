/*
 * Builds and configures a RemotingEngine, serves its configuration lookups, and relays each engine
 * callback to an optional ServerListener. The engine gets this adapter as its callback, and as its
 * owner too unless another owner is given. Every checked CodecException is rethrown as the
 * unchecked RemotingRuntimeException.
 */
package JalmeRen;

public class RemotingListenerAdapter implements RemotingCallback {
    private RemotingEngine engine = null;
    private ServerListener listener = null;
    
    /**
     * Chains to the two-argument constructor with a null listener and owner, so callbacks are
     * dropped until an adapter is built with a listener.
     */
    public RemotingListenerAdapter() {
        this(null);
    }
    
    public RemotingListenerAdapter(ServerListener listener) {
        this(listener, null);
    }
    
    /**
     * owner, when given, is passed to the engine in place of this adapter.
     */
    public RemotingListenerAdapter(ServerListener listener, Object owner) {
    	this.listener = listener;
    	
        try {
            // A null owner falls back to this adapter, so the engine always receives a non-null
            // owner.
            engine = new RemotingEngine(this, ( (owner == null) ? (this) : (owner)));
            // the engine is configured while flagged as initializing
            engine.initializing = true;
            engine.setPoolEnabledBool(false);
            engine.setTemplateStr("");
            engine.addReference(4);
            engine.setUseBase64Bool(0);
            engine.setResultLengthLong(0);
            engine.setCharsetStr("");
            engine.setSocksProtocolNameStr("");
            engine.setBatchJoinsBool(true);
            engine.notifyEndpointName( "" );
            engine.setMultithreadsBool(true);
            engine.setProtocolNameStr("");
        } catch (CodecException ex) {
            throw new RemotingRuntimeException(ex);
        }
        
        // Reached only when every setter succeeded; if one throws, the constructor exits with the
        // wrapped exception and no adapter is returned.
        engine.initializing = false;
    }
    
    public String getProperty(String propertyName) {
        try {
            // Delegates straight to the engine; a CodecException is wrapped as
            // RemotingRuntimeException rather than declared.
            return engine.queryConfig( propertyName );
        } catch (CodecException ex) {
            throw new RemotingRuntimeException(ex);
        }
    }
       
    @Override
    public void notifyFlags(int type, boolean[] flags) {
    	// Each notify method repeats this null check: with no listener the event is silently
    	// discarded.
    	if(listener != null) {
	        listener.notifyFlags(type, flags);
    	}
    }
    
    @Override
    public void notifyCode(int count) {
    	if(listener != null) {
	        listener.notifyCode(count);
    	}
    }

    @Override
    public void notifyEvent(String source, int id, int type, String message, boolean[] flags) {
    	if(listener != null) {
	        listener.notifyEvent(source, id, type, message, flags);
    	}
    }

    @Override
    public void notifyNames(String[] names, boolean[] flags) {
    	if(listener != null) {
	        listener.notifyNames(names, flags);
    	}
    }
    
    @Override
    public void notifyValues(int count, String[] values) {
    	if(listener != null) {
	        listener.notifyValues(count, values);
    	}
    }
    
    @Override
    public void notifyData(byte[] bytes, String url, long lastModified, int flags) {
    	if(listener != null) {
	        listener.notifyData(bytes, url, lastModified, flags);
    	}
    }
}
