package dli.app.tool.photoview;

/**
 * this class gives the template for object who listens for the rotation event
 */
interface OnRotateListener {
	/**
	 * This event will be triggered when the rotation is changed
	 * @param degreeRotated The accumulated changes of rotation
	 * @param focusX The focus point of x
	 * @param focusY	The focus point of y
	 */
	void onRotate(float degreeRotated ,float focusX ,float focusY); 
}
