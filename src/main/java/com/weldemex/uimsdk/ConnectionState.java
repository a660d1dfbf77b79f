package com.weldemex.uimsdk;

/**
 * Connection lifecycle states, with Reconnecting kept separate from the first Connecting.
 */
public enum ConnectionState
{
	Connecting,	//正在连接
	Connected,	//已连接
	Reconnecting,//正在重连
	Disconnected//断开连接
}
