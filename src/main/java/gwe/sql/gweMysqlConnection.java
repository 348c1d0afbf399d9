package gwe.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Stands between the tools and a Connector/J connection, or its DatabaseMetaData, and passes
 * every call on. The connection's warnings give a command's reply; the metadata gives this
 * driver's name and version, the URL the connection was opened with, and the server version as
 * "SERVERVERSION PROTOCOLVERSION".
 */
class gweMysqlConnection
	implements InvocationHandler {

	private Connection conn;
	private Object target;
	private String url;
	private SQLWarning reply;

	private gweMysqlConnection(Connection conn, Object target, String url, SQLWarning reply) {
		this.conn = conn;
		this.target = target;
		this.url = url;
		this.reply = reply;
	}

	static Connection
	wrap(Connection conn, String url, SQLWarning reply) {
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
			new Class[] {Connection.class}, new gweMysqlConnection(conn, conn, url, reply));
	}

	public Object
	invoke(Object proxy, Method method, Object[] args)
		throws Throwable {
		String name = method.getName();
		// target is conn only in the handler that wraps the connection; the metadata handler
		// carries the metadata as target.
		if(target == conn) {
			// Without a command reply, getWarnings goes on to the real connection.
			if(name.equals("getWarnings") && reply != null)
				return reply;
			// The metadata handler keeps conn so it can run the version query, and needs no reply.
			if(name.equals("getMetaData"))
				return Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(),
					new Class[] {DatabaseMetaData.class},
					new gweMysqlConnection(conn, conn.getMetaData(), url, null));
		}else if(name.equals("getDatabaseProductVersion")) {
			Statement stmt = conn.createStatement();
			// The two columns are joined by one space, so the result reads "SERVER 10" when the
			// protocol version is 10.
			ResultSet rs = stmt.executeQuery("select version(), @@protocol_version");
			rs.next();
			String version = rs.getString(1) + " " + rs.getString(2);
			stmt.close();
			return version;
		}else if(name.equals("getDriverName"))
			return "gweMysqlDriver";
		else if(name.equals("getDriverVersion"))
			return gweMysqlDriver.MAJOR_VERSION + "." + gweMysqlDriver.MINOR_VERSION;
		else if(name.equals("getURL"))
			return url;

		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Callers get the exception the wrapped object threw, not the reflection wrapper.
			throw e.getTargetException();
		}
	}
}
