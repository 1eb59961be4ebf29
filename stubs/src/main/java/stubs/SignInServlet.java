package stubs;

import ibase.ejb.CommonDBAccessEJB;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the ERP's sign-in: puts the user info of the posted loginCode into the session as
 * USER_INFO, with no password.
 */
public class SignInServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String loginCode = request.getParameter("loginCode");
		request.getSession().setAttribute("USER_INFO", new CommonDBAccessEJB().createUserInfo(loginCode));
		response.getWriter().println("Signed in as " + loginCode);
	}
}
