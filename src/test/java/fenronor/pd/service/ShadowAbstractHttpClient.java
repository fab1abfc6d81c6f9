package fenronor.pd.service;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The platform's DefaultHttpClient routes through the JVM's proxy setting (the Maven jar's goes
 * direct), so the service's fixed host names reach StubServer as they do issue9's clients.
 */
@Implements(AbstractHttpClient.class)
public class ShadowAbstractHttpClient {
	@RealObject AbstractHttpClient real;

	@Implementation
	protected HttpRoutePlanner createHttpRoutePlanner() {
		return new ProxySelectorRoutePlanner(real.getConnectionManager().getSchemeRegistry(), null);
	}
}
