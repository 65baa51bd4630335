/*
 * Set once in the constructor and only read back afterward; there are no setters.
 */
package dli.core.app.api.drupal;

/**
 * The API client's name, cipher key and pass.
 */
public class DrupalApiClient {
	private String name;
	private String key;
	private String pass;

	public DrupalApiClient(String name, String key, String pass) {
		this.name = name;
		this.key = key;
		this.pass = pass;
	}

	public String getName() {
		return name;
	}

	public String getKey() {
		return key;
	}

	public String getPass() {
		return pass;
	}
}
