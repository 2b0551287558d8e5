package talvator.dars;

public final class EmptyStubTango {
}
