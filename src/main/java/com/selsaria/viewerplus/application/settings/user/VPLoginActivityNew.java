package com.selsaria.viewerplus.application.settings.user;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Hosts the login fragment named by VPClassLoader and, on top of it, the sign-in and
 * recover-password fragments. Ends with RESULT_OK once the user has logged in.
 */
public class VPLoginActivityNew extends AppCompatActivity implements VPLoginFragment.OnLoginSuccess {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragments retain themselves, so they are added only on the first creation.
        if (savedInstanceState == null) {
            // The login form is not put on the back stack, so Up or back from it leaves the
            // activity.
            showFragment(VPApplication.getInstance().getVPClassLoader().getLoginFragmentClass(), false);
        }
    }

    /**
     * android:onClick of the sign-up button of dialog_login.
     */
    public void actionSignIn(View view) {
        // Pushed on the back stack, so Up or back returns to the login form.
        showFragment(VPApplication.getInstance().getVPClassLoader().getSignInFragmentClass(), true);
    }

    /**
     * android:onClick of the recover-password button of dialog_login.
     */
    public void actionRecoverPassword(View view) {
        showFragment(VPApplication.getInstance().getVPClassLoader().getRecoverPasswordFragmentClass(), true);
    }

    /**
     * Fragment.instantiate needs a public no-arg constructor. replace swaps out whatever fragment
     * is shown in the content view.
     */
    protected void showFragment(Class<?> fragmentClass, boolean addToBackStack) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(android.R.id.content, Fragment.instantiate(this, fragmentClass.getName()));
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes back to the login form, or leaves from it.
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoginSuccess() {
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
}
