// Stand-in for the Play services parcelable zzm: a plain holder of a name, a service binder and an embedded flag.
package com.google.android.gms.common;

import android.os.IBinder;

public class zzm {
    public final String name;
    public final IBinder service;
    public final boolean embedded;

    public zzm(String name, IBinder service, boolean embedded) {
        this.name = name;
        this.service = service;
        this.embedded = embedded;
    }
}
