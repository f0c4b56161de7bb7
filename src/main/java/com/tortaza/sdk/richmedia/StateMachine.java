/*
 * Holds the ad container's state and applies its transitions. ready moves LOADING to DEFAULT,
 * expand moves DEFAULT or RESIZED to EXPANDED, and resize moves DEFAULT or EXPANDED to RESIZED.
 * close moves DEFAULT to HIDDEN and EXPANDED or RESIZED to DEFAULT, while show moves HIDDEN to
 * DEFAULT. A call from any other state is ignored without error.
 */
package com.tortaza.sdk.richmedia;

public class StateMachine { 

	public static enum State { 
		DEFAULT, RESIZED, HIDDEN, EXPANDED, LOADING;
		
		
		public boolean isLoading() { 
			// compareTo returns 0 only for the same constant, so each check is an identity test.
			return this.compareTo( State.LOADING ) == 0;
		}
		
		public boolean isDefault() {
			return this.compareTo( State.DEFAULT ) == 0;
		} 
		
		public boolean isResized() {
			return this.compareTo( State.RESIZED ) == 0; 
		}
		
		public boolean isHidden() {
			return this.compareTo( State.HIDDEN ) == 0; 
		}
		
		public boolean isExpanded() { 
			return this.compareTo( State.EXPANDED ) == 0;
		}
		
		public String getJavascriptName() {
			// For example, EXPANDED becomes "expanded".
			return this.name().toLowerCase();
		}
	}
	
	public static interface StateChangeListener { 
		public void onStateChanged( final State oldState, final State newState );
	}
	
	private StateChangeListener stateChangeListener;
	private State state = State.DEFAULT; 
	
	public StateMachine( final State initialState ) {  
		// No listener can be set yet, so this initial change is never reported.
		changeState( initialState );
	}
	
	public StateMachine() {
		this( State.LOADING );
	}
	
	public void ready() {
		if (this.state.isLoading()) {
			changeState( State.DEFAULT );
		}
	} 
	
	public void expand() {
		if ( this.state.isDefault() || this.state.isResized() ) {
			changeState( State.EXPANDED );
		}
	}
	
	public void resize() {
		if ( this.state.isDefault() || this.state.isExpanded() ) { 
			changeState( State.RESIZED );
		}
	}
	
	public void close() {
		if ( this.state.isDefault() ) {
			changeState( State.HIDDEN );  
		} else if ( this.state.isExpanded() || this.state.isResized() ){
			changeState( State.DEFAULT );
		}
	}
	
	public void show() {
		if ( this.state.isHidden() ) {
			changeState( State.DEFAULT );
		}
	}

	public State getState() {
		return state;
	}  
	
	/**
	 * The listener runs before the field is updated, so getState() called from inside it still
	 * returns the old state.
	 */
	private void changeState( final State newState ) {  
		if ( stateChangeListener != null ) {
			stateChangeListener.onStateChanged( state, newState);
		}
		
		state = newState;
	}

	public void setStateChangeListener( final StateChangeListener listener ) { 
		this.stateChangeListener = listener;
	}
	
}
