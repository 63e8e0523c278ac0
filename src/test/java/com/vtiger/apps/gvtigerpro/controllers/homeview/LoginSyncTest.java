package com.vtiger.apps.gvtigerpro.controllers.homeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.controllers.MainActivity;
import com.vtiger.apps.gvtigerpro.models.login.LoginModel;
import com.vtiger.apps.gvtigerpro.models.modules.common.ModuleModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class LoginSyncTest {

	private CrmServer server;

	@Before
	public void setUp() throws Exception {
		server = AppFlow.server(50);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loginSyncsEveryModuleAndShowsHome() {
		MainActivity main = AppFlow.main();
		HomeViewController home = AppFlow.loginToHome(main, server, "admin", "admin");
		assertNotNull(home);
		LoginModel login = LoginModel.activeLogin();
		assertEquals("1", String.valueOf(login.get("userid")));
		assertTrue(ModuleModel.models().size() >= 6);
	}
}
