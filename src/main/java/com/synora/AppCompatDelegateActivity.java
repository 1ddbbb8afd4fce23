/*
 * Lets a PreferenceActivity use AppCompat by sending its content views, menu inflater, title
 * changes and lifecycle events to an AppCompatDelegate that is created on first use. During
 * creation the delegate is set up before the framework's own onCreate runs. Later lifecycle calls
 * run super first and then pass the event to the delegate, so both stay in step.
 */
package com.synora;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatDelegateActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The view factory must be installed before super.onCreate, because AppCompat has to hook
        // the layout inflater before any view is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public MenuInflater getMenuInflater(){
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResID){
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view){
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params){
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params){
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume(){
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color){
        super.onTitleChanged(title, color);
        // Keeps the delegate's title, such as the one on an AppCompat action bar, in step with the
        // activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop(){
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu(){
        getDelegate().invalidateOptionsMenu();
    }

    final AppCompatDelegate getDelegate(){
        // Created once with no callback and reused by every override, so all forwarded calls reach
        // the same delegate.
        if(delegate == null){
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
