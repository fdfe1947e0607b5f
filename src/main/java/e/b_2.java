package e;

class b_2 {
    /**
     * Appends the specified exception to the exceptions that were suppressed
     * in order to deliver the given throwable.
     */
    public static void a(Throwable throwable, Throwable exception) {
        // A throwable passed as its own exception is ignored here.
        if (throwable != exception) {
            e.o.b_2.a.a(throwable, exception);
        }
    }
}
