// Stand-in for Google Play services' CancellationToken (the service passes none).
package com.google.android.gms.tasks;

public abstract class CancellationToken {
}
