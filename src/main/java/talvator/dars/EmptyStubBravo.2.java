package talvator.dars;

public final class EmptyStubBravo {
}
