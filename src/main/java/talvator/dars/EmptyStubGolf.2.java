package talvator.dars;

public final class EmptyStubGolf {
}
