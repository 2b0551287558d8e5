package talvator.dars;

public final class EmptyStubNovember {
}
