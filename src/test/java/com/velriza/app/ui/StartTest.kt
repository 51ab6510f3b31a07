package com.velriza.app.ui

import com.velriza.app.AppTestBase
import com.velriza.app.ui.activity.AutoRegisterActivity
import com.velriza.app.ui.activity.SplashActivity
import com.velriza.host.Ui
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTestBase() {
    @Test
    fun splashSendsANewUserToRegistration() {
        Ui.launch(SplashActivity::class.java)
        Ui.pass(2000)
        assertEquals(AutoRegisterActivity::class.java, Ui.next()!!.javaClass)
    }
}
