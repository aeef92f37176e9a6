/*
 * Pairs a user name and password for login, with rememberMe defaulting to false.
 */
package customer.account;

public class LoginCredential {
	public String userName;
	public String password;
	public boolean rememberMe = false;

	public LoginCredential(String userName, String userPassword) {
		super();
		this.userName =userName;
		this.password = userPassword;
	}
}
