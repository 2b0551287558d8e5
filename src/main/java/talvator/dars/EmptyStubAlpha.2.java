package talvator.dars;

public final class EmptyStubAlpha {
}
