package com.fenririx.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI comes from the FenriRixApp composable, set after super.onCreate.
        setContent { FenriRixApp() }
    }
}
