/*
 * Inflates its view binding when the view is created and clears it when the view is destroyed. Its
 * button navigates back to FirstFragment.
 */
package au.net.welvedor.workshopprohelpoverlay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import au.net.welvedor.workshopprohelpoverlay.databinding.FragmentSecondBinding

class SecondFragment : Fragment() {

    /**
     * Nullable because the fragment can outlive its view; holding the binding after that would
     * keep the old views alive.
     */
    private var _binding: FragmentSecondBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Passing false leaves attaching the root to the fragment manager, which adds it to the
        // container.
        _binding = FragmentSecondBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The navigation action leads back to FirstFragment.
        binding.buttonSecond.setOnClickListener {
            findNavController().navigate(R.id.action_SecondFragment_to_FirstFragment)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this the !! getter throws, so no callback may touch binding once the view is gone.
        _binding = null
    }
}
