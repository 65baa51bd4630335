package dli.model;

/**
 * Base of the data models that tell whether their data is ready.
 */
public abstract class Model {
	private boolean ready;

	public boolean isReady() {
		return ready;
	}

	protected void setReady(boolean ready) {
		this.ready = ready;
	}
}
