package jalmera.parsec.routes;

/**
 * Implemented by local objects to which remote object proxies can be
 * attached and detached.
 */
public interface LocalObjectProvider {
	/**
	 * A proxy attached here is detached by passing the same instance to removeRemoteObjectProxy.
	 */
	public void addRemoteObjectProxy(RemoteObjectProxy remoteObjectProxy);
	public void removeRemoteObjectProxy(RemoteObjectProxy remoteObjectProxy);
}
