package talvator.dars;

public final class EmptyStubCharlie {
}
