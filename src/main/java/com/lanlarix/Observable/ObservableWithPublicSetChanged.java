/*
 * Makes Observable.setChanged public so outside code, such as RequestManager's handler, can flag a
 * change first; notifyObservers does nothing unless that flag is set.
 */
package com.lanlarix.Observable;

import com.lanlarix.Enum.ObservableType;

import java.util.Observable;

public class ObservableWithPublicSetChanged extends Observable {

    private final ObservableType type;

    public ObservableWithPublicSetChanged(ObservableType type) {
        this.type = type;
    }

    public ObservableType getType() {
        return type;
    }

    @Override
    public void setChanged() {
        super.setChanged();
    }
}
