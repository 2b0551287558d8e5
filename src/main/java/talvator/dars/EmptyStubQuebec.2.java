package talvator.dars;

public final class EmptyStubQuebec {
}
