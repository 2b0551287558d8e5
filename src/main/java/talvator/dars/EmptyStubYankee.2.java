package talvator.dars;

public final class EmptyStubYankee {
}
