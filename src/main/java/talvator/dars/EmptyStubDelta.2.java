package talvator.dars;

public final class EmptyStubDelta {
}
