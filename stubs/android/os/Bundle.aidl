/* The framework's declaration of Bundle as a parcelable, which aidl needs to compile IInAppBillingService. */
package android.os;

parcelable Bundle;
