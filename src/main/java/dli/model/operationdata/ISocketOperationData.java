package dli.model.operationdata;

import dli.model.SocketData;

public interface ISocketOperationData {
	public SocketData getSocketData();
}
