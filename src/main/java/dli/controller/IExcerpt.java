package dli.controller;

import dli.model.operationdata.IOperationData;

/**
 * A part of the user interface that works on the operation data once it is handed over.
 */
public interface IExcerpt {
	/**
	 * Hands the operation data to this part of the user interface.
	 */
	public void setOperationData(IOperationData data);
}
