package talvator.dars;

public final class EmptyStubPapa {
}
