/*
 * Logs in as a parent and then sends a registration with the same UserRequest type used for login.
 * It checks that the server now holds a user with the new name.
 */
package dli.actor.user;

import static org.junit.Assert.assertNotNull;

import dli.actor.ServerActors;

import org.junit.Test;

public class DrupalUserActorTest extends ServerActors {
	@Test
	public void registeringWhileLoggedInRegistersTheNewAccount() throws Exception {
		login("parent.wang", "wang12345");
		send(new UserRequest("new@home.example", "secret1", "secret1", "new@home.example", "New Parent", "Father", true, "parent", true));
		assertNotNull(host.server.data().find("users", "name", "new@home.example"));
	}
}
