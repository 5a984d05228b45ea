package com.android.calendar.event.speech.base;

import android.content.Context;

/**
 * there are two interactions between p and v 1)p pushes the model to the view
 * via dataUpdated() when data population is done 2)v submitChange() fills the
 * model from the view and hands it to onSubmitChange()
 * 
 */
public abstract class Presenter<T extends UIModel> {
    public static final int TOKEN_DEFAULT = -1;
    private T mModel;
    private ViewContent<T> mView;

    /**
     * The model is built from the view here, so subclasses must not rely on fields of their own
     * being initialised yet.
     */
    public Presenter(ViewContent<T> viewContent) {
        mView = viewContent;
        mModel = onCreateUIModel(viewContent);
    }

    protected abstract T onCreateUIModel(ViewContent viewContent);

    protected void registerDataListener(Context context) {

    }

    protected abstract void prepareData();

    /**
     * The view first gets the empty model under TOKEN_DEFAULT; only then does data loading start
     * and listeners get registered.
     */
    public void onCreateView() {
        mView.dataUpdated(Presenter.TOKEN_DEFAULT, mModel);
        prepareData();
        registerDataListener(getContext());
    }

    /**
     * Populates the shared model in place, then hands that same instance back to the view with the
     * caller's token.
     */
    public void modelNeedPopulate(int token, Object para) {
        populateModel(token, para, mModel);
        mView.dataUpdated(token, mModel);
    }

    protected abstract void populateModel(int token, Object para, T mModel);

    /**
     * The view writes its current state into the model before the subclass sees it, so
     * onSubmitChange always gets view values.
     */
    public void submitChange(int token) {
        mView.fillModelFromView(mModel);
        onSubmitChange(token,mModel);
    }

    protected abstract void onSubmitChange(int token, T model);

    public void submitDone(int token, Object para) {
        mView.submitDone(token, para);
    }

    public void submitFail(int token, Object para) {
        mView.submitFail(token, para);
    }

    /**
     * After this, getContext returns null and the other view calls would throw, so nothing should
     * call back in.
     */
    public void onDestroy() {
        mView = null;
        mModel = null;
    }

    public Context getContext() {
        return mView == null ? null : mView.getContext();
    }

    public ViewContent<T> getViewContent() {
        return mView;
    }

    public T getModel() {
        return mModel;
    }
}
