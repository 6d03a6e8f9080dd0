// Stands in for michaelbel's BottomSheet (org.michaelbel.bottomsheet, library not served here).
// The app only declares a field of type BottomSheet.Builder and never builds or shows a sheet,
// so the stand-in has no members.
package org.michaelbel.bottomsheet;

public class BottomSheet {

    public static class Builder {
    }
}
